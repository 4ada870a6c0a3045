/*
 * Opens a JDBC connection to Hive for a job. It builds the URL from JobConf settings and opens the
 * connection through AuthenticationUtil.doAs for that job. Any failure is logged and rethrown as
 * IWException.
 */
package io.milerix.awb.tools;

import com.google.common.base.Throwables;

import io.milerix.awb.conf.JobConf;
import io.milerix.awb.security.AuthenticationUtil;
import io.milerix.platform.common.exception.IWException;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveUtils {


    private static final Logger LOGGER = LoggerFactory.getLogger(HiveUtils.class.getName());

    /**
     * Read once at class load and shared by all calls.
     */
    private static JobConf jobConf = JobConf.getInstance();


    /**
     * Connects to the Hive database set in JobConf.
     */
    public static Connection getConnection(String jobId, String jobType) {
        return getConnection(jobId, jobType, jobConf.getHiveDB());
    }

    public static Connection getConnection(String jobId, String jobType, String dbName) {
        try {
            String hiveUserTemp = jobConf.getHiveUser();
            // With impersonation on, the job id becomes the Hive user name, while the password
            // still comes from JobConf.
            if (jobConf.isImpersonationEnabled())
                hiveUserTemp = jobId;
            final String hiveUser = hiveUserTemp;

            // Loads the configured driver class so that DriverManager can find it.
            Class.forName(jobConf.getHiveJDBCDriver());

            String extraProperties = jobConf.getHiveConnectionExtraProperties();
            // Parts are appended in a fixed order. For example, host H, database D, extra a=b and
            // Kerberos principal P give jdbc:H/D;a=b;principal=P, followed by the SSL settings and
            // then the variables after the configured delimiter.
            String jdbcConnectionStringTemp = "jdbc:" + jobConf.getHiveHost() + "/" + dbName;
            if (StringUtils.isNotEmpty(extraProperties)) {
                jdbcConnectionStringTemp = jdbcConnectionStringTemp + ";" + extraProperties;
            }
            if (jobConf.isIWSecurityKerberosEnabled()) {
                String hivePrincipal = jobConf.getHiveKerberosPrincipal();
                jdbcConnectionStringTemp = jdbcConnectionStringTemp + ";principal=" + hivePrincipal;
            }
            if (jobConf.isHiveSSLEnabled()) {
                String trustStorePath = jobConf.getHiveSSLTrustStorePath();
                String trustStorePasswd = jobConf.getHiveSSLTrustStorePassword();
                // SSL parameters are added only when both trust store path and password are
                // non-empty.
                if (!trustStorePath.isEmpty() && !trustStorePasswd.isEmpty()) {
                    jdbcConnectionStringTemp = jdbcConnectionStringTemp + String.format(";ssl=true;sslTrustStore=%s;trustStorePassword=%s", trustStorePath, trustStorePasswd);
                }
            }
            if (jobConf.getHiveConfigurationVariables() != null) {
                LOGGER.debug("Using hive configuration variables: " + jobConf.getHiveConfigurationVariables());
                jdbcConnectionStringTemp = jdbcConnectionStringTemp + jobConf.getHiveConnectionStringDelimiter() + jobConf.getHiveConfigurationVariables();
            }

            final String jdbcConnectionString = jdbcConnectionStringTemp;
            // mask the trust store password before logging
            LOGGER.info("Hive connection string: " + jdbcConnectionString.replaceAll("trustStorePassword=[^;]*", "trustStorePassword=****"));

            // The driver call runs through doAs with this job id and type, and the caller receives
            // the Connection and must close it.
            return AuthenticationUtil.doAs(jobId, jobType, new PrivilegedExceptionAction<Connection>() {
                @Override
                public Connection run() throws Exception {
                    return DriverManager.getConnection(jdbcConnectionString, hiveUser, jobConf.getHiveUserPassword());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Error while trying to execute hive queries " + Throwables.getStackTraceAsString(e));
            throw new IWException(e.getMessage(), e);
        }
    }
}
