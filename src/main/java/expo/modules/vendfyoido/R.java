package expo.modules.vendfyoido;

public final class R {
  private R() {}
}
