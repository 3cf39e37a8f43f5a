package io.github.belnenor.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.github.belnenor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 391;
  public static final String VERSION_NAME = "2.9.9";
  public static final String CRASH_MAIL_TO = "crash.reports@mail.example";
  public static final String CRASH_MAIL_FROM = "";
  public static final String CRASH_SMTP_HOST = "";
  public static final int CRASH_SMTP_PORT = 587;
  public static final boolean CRASH_SMTP_STARTTLS = true;
  public static final String CRASH_SMTP_USER = "";
  public static final String CRASH_SMTP_PASSWORD = "";
}
