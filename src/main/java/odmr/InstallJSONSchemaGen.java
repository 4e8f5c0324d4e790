/*
 * Installs two JSON jars into the ODMRSYS database schema by running the loadjava and dropjava
 * command-line tools in-process. The entry point builds the object, and the constructor opens a
 * JDBC connection as SYS, then drops and reloads the jars in that order. The connection is used
 * only to read its URL, which is rewritten into the user/password@host:port:SID argument both
 * tools expect. Jar paths are found relative to the location this class was loaded from.
 */
package odmr;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.aurora.server.tools.loadjava.DropJavaMain;
import oracle.aurora.server.tools.loadjava.LoadJavaMain;
import oracle.jdbc.OracleDriver;

/**
 *
 * This class is used to install the JSON schema generator jars
 * into the ODMRSYS schema of the database.
 * 
 */
public class InstallJSONSchemaGen {

    static final Logger log = Logger.getLogger("InstallJSONSchemaGen");
    String sysUserName = "sys as sysdba";
    String sysPassword = System.getenv().getOrDefault("ODMR_SYS_PASSWORD", "CHANGE_ME");
    String connectionUrl = "jdbc:oracle:thin:@db.example:1522:er12102";
    String userName = "dmuser";

    public static String[] getJarFiles()
    {
        String installHome = getInstallHome();
        
        String[] files = {
            installHome + "JSON/deploy/javax.json.jar",
            installHome + "JSON/deploy/JSONSchemaGenerator.jar",
        };
        // The paths are built with forward slashes and converted to the platform separator before
        // use.
        return replaceSeperator(files);
    }    
    
    private static String[] replaceSeperator(String[] files) {
        for (int i=0; i < files.length; i++) {
            // Runs in place on the caller's array. On Windows the first replace does the work and
            // the second changes nothing; elsewhere the first changes nothing and backslashes
            // become forward slashes.
            files[i] = files[i].replace("/",File.separator);
            files[i] = files[i].replace("\\",File.separator);
        }
        return files;
    }

    protected static String getInstallHome()
    {
        // The code source location is a URL path, so characters such as spaces arrive
        // percent-encoded.
        String path = InstallJSONSchemaGen.class.getProtectionDomain()
                                                .getCodeSource()
                                                .getLocation()
                                                .getPath();
        String decodedPath = null;
        try
        {
            decodedPath = URLDecoder.decode(path, "UTF-8");
            File extensionFile = new File(decodedPath);

            // Two levels up from the loaded jar or class directory: for /a/b/c/x.jar the parent is
            // /a/b/c, its parent /a/b, giving an install home of /a/b/.
            File sqlDevDir = extensionFile.getParentFile().getParentFile();
            String installHome = sqlDevDir.getAbsolutePath()+File.separator;
            return installHome;
        } catch (UnsupportedEncodingException e) {
            log.log(Level.SEVERE, "Unsupported Encoding: {0}",
                    e.getLocalizedMessage());
            return null;
        }
    }
    
    protected String getFileName(String fileName)
    {
        int pos1 = fileName.lastIndexOf("/");
        int pos2 = fileName.lastIndexOf("\\");
        // Takes whichever separator occurs last, so "a/b\\c.jar" yields "c.jar"; a name with
        // neither separator is returned unchanged.
        int pos = pos1 > pos2 ? pos1 : pos2;
        if (pos > -1)
            fileName = fileName.substring(pos+1);
        return fileName;
    }
    
    // Create a file name that is considered to be missing
    protected static String createMissingFileName (String fileName) {
        // For example "x.jar" becomes "gm_x.jar".
        return "gm_"+fileName;
    }

    private InstallJSONSchemaGen() {
        Connection conn = null;
        try {
            // The driver must be registered before getConnection can resolve the Oracle thin URL.
            DriverManager.registerDriver(new OracleDriver());
            conn = DriverManager.getConnection(connectionUrl,
                    sysUserName, sysPassword);
            // Dropping before loading removes classes left by an earlier install, so the load
            // starts from an empty set.
            dropJava(conn, sysUserName);
            loadJava(conn, sysUserName);
        } catch (SQLException e) {
            log.log(Level.SEVERE, "Oracle Driver registration fails: {0}",
                    e.getLocalizedMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    private boolean loadJava(Connection connection, String sysUserName) {
        try {
            // If argument building returns null, the write to args[7] throws, and the catch below
            // reports failure by returning false.
            String[] args = getLoadJavaArguments(connection, sysUserName);
            String[] files = getJarFiles();
            
            for (String filePath:files) {
                File file = new File (filePath);
	
                // Overwrites the "filename" placeholder; one argument array is reused, so each jar
                // in turn replaces the previous path.
                args[7] = file.getAbsolutePath();
                LoadJavaMain.main(args);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Unexpected Failure: {0}",
                    e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    protected String[] getLoadJavaArguments(Connection connection, String sysUserName) {
        try {
            String url = connection.getMetaData().getURL();
            // Without a password no connect string can be built, so null is returned and the
            // caller's load fails.
            if (sysPassword == null)
                return null;
            // Extract the port, sid from the URL; assumes thin form ....@<ip>:<Port>:<SID>

            String connectionDetails = sysUserName + "/"
                                       + sysPassword + "@"
                                       + url.substring(18);
            // Placeholder "filename" sits at index 7 and is replaced per jar by loadJava; -grant
            // gives the named user access to the loaded classes.
            String[] args = { "-user", connectionDetails,
                              "-schema", "ODMRSYS",
                              "-thin",
                              "-force",
                              "-verbose",
                              "filename",
                              "-grant",userName
                            };
            return args;
        }
        catch (SQLException e) {
            log.log(Level.SEVERE, "Unexpected Failure: {0}",
                    e.getLocalizedMessage());
            return null;
        }
    }

    private boolean dropJava(Connection connection, String sysUserName) {
        try {
            String url = connection.getMetaData().getURL();
            if (sysPassword != null) {
                String connectionDetails = sysUserName + "/"
                                           + sysPassword + "@"
                                           + url.substring(18);
                String[] args = { "-user", connectionDetails,
                                  "-schema", "ODMRSYS",
                                  "-thin",
                                  "filename"
                                };
                String[] files = getJarFiles();
                for (String filePath:files) {
                    File file = new File (filePath);
                    // Only jars present on disk are dropped, since dropjava reads the jar to learn
                    // which classes to remove.
                    if (file.exists())
                    {
                        // Index 5 is the "filename" placeholder in this shorter argument list.
                        args[5] = file.getAbsolutePath();
                        DropJavaMain.main(args);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Unexpected Failure: {0}",
                    e.getLocalizedMessage());
        }
        // Failures are only logged; the result is always true, so a failed drop never stops the
        // load that follows.
        return true;
    }

    public static void main(String[] args) {
        new InstallJSONSchemaGen();
    }
}
