package com.alretix.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.alretix.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String TRUSTED_SIGNERS = "afcaafbc6a6d40f26ecf30640667b40e293bca69ae60e63625696fd712ced078,831c8b8a697f2d553f6ce7ed84e720c91df1cf2fcca5c22df1cb80455d78292e";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "2.6.2";
  public static final String WEB_ASSETS_SHA256 = "6d504366143724f10c01d37e6343f2e469f295837f146a88b87f359a9a9eb0c9";
}
