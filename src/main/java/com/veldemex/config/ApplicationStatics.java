/*
 * Holds shared constants for run-outcome flags and property keys, and when the class initializes
 * it configures log4j from log4j.properties and builds a file appender whose path comes from the
 * application properties file.
 */
package com.veldemex.config;

import com.veldemex.ApplicationProperties;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;

public class ApplicationStatics {

	/**
	 * Assigned during class initialization, so it stays null if initLog4j could not build the
	 * appender.
	 */
	public static Appender LOG4J_APPENDER = initLog4j();

	public static final String APP_FINISHED_FLAG_SUCCESS = "success";
	public static final String APP_FINISHED_FLAG_FAILURE = "failure";
	public static final String APP_FINISHED_FLAG_LOGICERR = "logicerror";

	public static final String PROPFILE = "application.properties";  

	public static final String PROP_KEY_APP_USER = "appUser";
	public static final String PROP_KEY_APP_PWD = "appPwd";
	public static final String PROP_KEY_APP_HOST = "appHost";
	public static final String PROP_KEY_JDBC_URL = "jdbcUrl";
	public static final String PROP_KEY_JDBC_DRIVER = "jdbcDriver";

	public static final Long APPLICATION_USER_ID = new Long(0);

	public static final String PROP_KEY_KEY_MODE = "translationKey";
	public static final String PROP_KEY_MODE_ID = "id";
	public static final String PROP_KEY_MODE_TEXT = "text";

	/**
	 * Any exception while loading properties or opening the file is printed and swallowed, and
	 * null is returned instead of failing class initialization.
	 */
	private static FileAppender initLog4j() {
		PropertyConfigurator.configure("log4j.properties");
		SimpleLayout layout = new SimpleLayout();
		FileAppender appender = null;
		try {
			ApplicationProperties appProperties = ApplicationProperties.load(PROPFILE);
			String logFileName = appProperties.getProperty("LOG4J_FILE"); 
			// Passing true opens the log file in append mode, keeping its earlier contents.
			appender = new FileAppender(layout, logFileName, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appender;
	}
}
