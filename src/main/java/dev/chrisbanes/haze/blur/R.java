package dev.chrisbanes.haze.blur;

public final class R {
  private R() {}

  public static final class drawable {
    public static int haze_noise = 0x7f08010a;

    private drawable() {}
  }
}
