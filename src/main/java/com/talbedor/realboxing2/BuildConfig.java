package com.talbedor.realboxing2;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
