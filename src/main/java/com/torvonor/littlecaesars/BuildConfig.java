package com.torvonor.littlecaesars;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
