package garnono.sasl.digestmd5;

/**
 * DigestMD5Params.
 */
public interface DigestMD5Params {
	/**
	 * File, where all authentication information should store
	 */
	static String PASSWORD_FILE = "garnono.sasl.digestmd5.password.file";

	/**
	 * Default password file, when name of the file is unknown
	 */
	static String DEFAULT_PASSWORD_FILE = "/etc/passwd";

	/**
	 * uid field
	 */
	static String UID_FIELD = "digestmd5.uid";
	/**
	 * gid field
	 */
	static String GID_FIELD = "digestmd5.gid";
	/**
	 * gecos field
	 */
	static String GECOS_FIELD = "digestmd5.gecos";
	/**
	 * dir field
	 */
	static String DIR_FIELD = "digestmd5.dir";
	/**
	 * shell field
	 */
	static String SHELL_FIELD = "digestmd5.shell";

	/**
	 * realm list property key
	 */
	static String REALMS = "garnono.sasl.digestMD5.realms";

	/**
	 * realm property key
	 */
	static String REALM = "garnono.sasl.digestMD5.realm";

	/**
	 * charset property key
	 */
	static String CHARSET = "garnono.sasl.digestMD5.charset";

	/**
	 * algorithm property key
	 */
	static String ALGORITHM = "garnono.sasl.digestMD5.stale";

	/**
	 * service type property key
	 */
	static String SERV_TYPE = "garnono.sasl.digestMD5.servtype";

	/**
	 * service name property key
	 */
	static String SERV_NAME = "garnono.sasl.digestMD5.servname";

	/**
	 * host property key
	 */
	static String HOST = "garnono.sasl.digestMD5.host";

	/**
	 * qop list property key
	 */
	static String QOPS = "garnono.sasl.digestMD5.qops";

	/**
	 * password storage property key
	 */
	static String PASSWORD_STORAGE = "garnono.sasl.digestmd5.password.storage";

}
