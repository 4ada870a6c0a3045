package io.milerix.platform.common.util;

import io.milerix.awb.conf.JobConf;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Kerberos login of the process user, through Hadoop's UserGroupInformation.
 */
public class KerberosUtils {

    /**
     * Logs in again from the default principal and keytab file of the conf
     * (iw_security_kerberos_default_principal, iw_security_kerberos_default_keytab_file), so the
     * process holds a fresh ticket.
     */
    public static void refreshKerberos() throws IOException {
        JobConf jobConf = JobConf.getInstance();
        Configuration conf = new Configuration();
        // Without this setting, UserGroupInformation would not log in through Kerberos.
        conf.set("hadoop.security.authentication", "kerberos");
        // UserGroupInformation keeps this configuration statically for the whole process, so it
        // must be set before the login.
        UserGroupInformation.setConfiguration(conf);
        // Replaces the process's login user. Throws IOException when the principal or keytab is
        // rejected.
        UserGroupInformation.loginUserFromKeytab(jobConf.getDefaultKerberosPrincipal(), jobConf.getUSerKerberosKeytabFile());
    }
}
