package com.beardedhen.formhatcher;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
