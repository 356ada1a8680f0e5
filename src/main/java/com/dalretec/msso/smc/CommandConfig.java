/*
 * Constants naming the command keys, their allowed values and their extra parameter keys, one
 * group of three arrays per command family. Handlers read these by index: for example,
 * AdminCmdHandler takes commands[0] as the command key, parameters[0] as the key for the response
 * URL, and compares incoming values against the VALUES entries. The single-string constants near
 * the end are taken from fixed array positions, so reordering an array silently changes their
 * meaning. Java runs static initializers in textual order, so the arrays must stay declared above
 * the constants that index into them.
 */
package com.dalretec.msso.smc;

/**
 * This class contains constants that are used to send
 * commands and response, it also contains the list of
 * commands that are handled by this app.
 */

public class CommandConfig {

    /*
        Commands
        Grouped by the command class
     */

    /* admin commands, manage admin state */
    public static final String[] MSSO_SMC_CMDS_ADMIN = {
            "msso-smc-admin"
    };
    /**
     * Order matters: ENABLE is index 0 and DISABLE is index 1, and AdminCmdHandler.parseIntent
     * checks commandValues[0] on an enabled broadcast and commandValues[1] on a disabled one.
     */
    public static final String[] MSSO_SMC_CMDS_ADMIN_VALUES = {
            "enable", "disable"
    };
    /**
     * AdminCmdHandler uses this first entry as the key under which the response URL arrives; it is
     * the same text as MSSO_SMC_CMD_RESPONSE.
     */
    public static final String[] MSSO_SMC_CMDS_ADMIN_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* attestation command */
    public static final String[] MSSO_SMC_CMDS_ATTEST = {
            "msso-smc-att-nonce"
    };
    /**
     * Empty, so no constant below indexes it; any index read would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] MSSO_SMC_CMDS_ATTEST_VALUES = {
    };
    public static final String[] MSSO_SMC_CMDS_ATTEST_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* Audit command, turn audit on or off or send */
    public static final String[] MSSO_SMC_CMDS_AUDIT = {
            "msso-smc-auditlog"
    };
    /**
     * POST below is index 2, so "post" must stay third.
     */
    public static final String[] MSSO_SMC_CMDS_AUDIT_VALUES = {
            "enable", "disable", "post"
    };
    /**
     * Entries 1 and 2 repeat the text of AUDIT_BEGIN and AUDIT_FILTER as separate literals, so a
     * rename must change both places.
     */
    public static final String[] MSSO_SMC_CMDS_AUDIT_PARAMS = {
            "msso-smc-ssg-resp",
            "msso-smc-auditlog-begin",
            "msso-smc-auditlog-filter"
    };
    /* Optional parameters for the audit post sub-command. */
    public static final String AUDIT_BEGIN = "msso-smc-auditlog-begin";
    public static final String AUDIT_FILTER = "msso-smc-auditlog-filter";

    /* ENT License command */
    public static final String[] MSSO_SMC_CMDS_ENT_LICENSE = {
            "msso-smc-ent-lic"
    };
    public static final String[] MSSO_SMC_CMDS_ENT_LICENSE_VALUES = {
    };
    public static final String[] MSSO_SMC_CMDS_ENT_LICENSE_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* ISL command, setups baseline and performs scans */
    public static final String[] MSSO_SMC_CMDS_ISL = {
            "msso-smc-isl-scan"
    };
    /**
     * ISL_BASELINE reads index 0 and ISL_SCAN index 1; "scan" here also equals the separate SCAN
     * literal.
     */
    public static final String[] MSSO_SMC_CMDS_ISL_VALUES = {
            "baseline", "scan"
    };
    public static final String[] MSSO_SMC_CMDS_ISL_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* KNOX command, manage Knox Licenses and Attestation operations */
    public static final String[] MSSO_SMC_CMDS_KNOX_LICENSE = {
            "msso-smc-knox-lic"
    };
    public static final String[] MSSO_SMC_CMDS_KNOX_LICENSE_VALUES = {
    };
    public static final String[] MSSO_SMC_CMDS_KNOX_LICENSE_PARAMS = {
            "msso-smc-ssg-resp"
    };
    public static final String[] MSSO_SMC_CMDS_KNOX = {
            "msso-smc-knox"
    };
    /**
     * CREATE is index 0 and REMOVE index 1; "status" matches the STATUS literal but is not derived
     * from here.
     */
    public static final String[] MSSO_SMC_CMDS_KNOX_VALUES = {
            "create", "remove", "status"
    };
    /**
     * The second key has the same text as MSSO_SMC_CMD_CONTAINERID.
     */
    public static final String[] MSSO_SMC_CMDS_KNOX_PARAMS = {
            "msso-smc-ssg-resp", "msso-smc-knox-id"
    };
    /**
     * The trailing comma is legal Java and adds no element; the array holds one key.
     */
    public static final String[] MSSO_SMC_CMDS_KNOX_STATUS = {
            "msso-smc-knox-status", 
    };
    public static final String[] MSSO_SMC_CMDS_KNOX_STATUS_VALUES = {
            "request"
    };
    public static final String[] MSSO_SMC_CMDS_KNOX_STATUS_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* KNOX application install and remove */
    public static final String[] MSSO_SMC_CMDS_KNOX_APP = {
            "msso-smc-knox-app-inst", "msso-smc-knox-app-rem"
    };
    public static final String[] MSSO_SMC_CMDS_KNOX_APP_VALUES = {
    };
    public static final String[] MSSO_SMC_CMDS_KNOX_APP_PARAMS = {
            "msso-smc-ssg-resp", "msso-smc-knox-id"
    };

    /* package integrity */
    public static final String[] MSSO_SMC_CMDS_PKGINT = {
            "msso-smc-pkgint"
    };
    /**
     * LIST takes index 0, SCAN_PACKAGES index 2 and SCAN_BASELINE_DBASE index 3, while "scan" at
     * index 1 equals the SCAN literal.
     */
    public static final String[] MSSO_SMC_CMDS_PKGINT_VALUES = {
            "list", "scan", "scanPkgs", "scanBaselineDbase"
    };
    public static final String[] MSSO_SMC_CMDS_PKGINT_PARAMS = {
            "msso-smc-ssg-resp", "msso-smc-pkgint-pkgs",
            "msso-smc-pkgint-salt", "msso-smc-pkgint-alg"
    };

    /* package integrity for packages in Knox */
    public static final String[] MSSO_SMC_CMDS_PKGKNOX = {
            "msso-smc-pkgknox"
    };
    public static final String[] MSSO_SMC_CMDS_PKGKNOX_VALUES = {
    };
    public static final String[] MSSO_SMC_CMDS_PKGKNOX_PARAMS = {
            "msso-smc-ssg-resp", "msso-smc-knox-id",
            "msso-smc-pkgknox-secret",
            "msso-smc-pkgknox-salt", "msso-smc-pkgknox-alg"
    };

    /* Status command, get information on the device */
    public static final String[] MSSO_SMC_CMDS_STATUS = {
            "msso-smc-status"
    };
    /**
     * REQUEST takes index 0 of this array.
     */
    public static final String[] MSSO_SMC_CMDS_STATUS_VALUES = {
            "request"
    };
    public static final String[] MSSO_SMC_CMDS_STATUS_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* Wipe, clears the device back to defaults */
    public static final String[] MSSO_SMC_CMDS_WIPE = {
            "msso-smc-wipe"
    };
    public static final String[] MSSO_SMC_CMDS_WIPE_VALUES = {
            "deviceuserdata", "deviceuserandexternaldata"
    };
    public static final String[] MSSO_SMC_CMDS_WIPE_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* google cloud message register command */
    public static final String[] MSSO_SMC_CMDS_GCM_REGISTER = {
            "msso-smc-gcm-register"
    };
    public static final String[] MSSO_SMC_CMDS_GCM_REGISTER_VALUES = {
            "project-number"
    };
    public static final String[] MSSO_SMC_CMDS_GCM_REGISTER_PARAMS = {
            "msso-smc-ssg-resp"
    };

    /* property commands consists of one command and multiple parameters */

    /* time when the command was created */
    public static final String MSSO_SMC_CMD_CREATED = "msso-smc-cmd-created";

    /**
     * Message property keys, each a single string rather than an array.
     */
    public static final String MSSO_SMC_DEVICE_ID = "msso-smc-deviceid";
    public static final String MSSO_SMC_TIMEOUT = "msso-smc-timeout";
    public static final String MSSO_SMC_CMD = "msso-smc-cmd";
    public static final String MSSO_SMC_API_VERSION = "msso-smc-api-version";
    /**
     * Same text as the first entry of every PARAMS array above.
     */
    public static final String MSSO_SMC_CMD_RESPONSE = "msso-smc-ssg-resp";
    public static final String MSSO_SMC_CMD_CONTAINERID = "msso-smc-knox-id";

    public static final String MSSO_IMEI = "msso-imei";
    public static final String MSSO_ANDROID_ID = "msso-androidid";
    public static final String MSSO_DEVICE_ID = "msso-deviceid";

    public static final String SCAN = "scan";
    /**
     * AdminCmdHandler.start compares the incoming value against this to choose the enable path.
     */
    public static final String ENABLE = MSSO_SMC_CMDS_ADMIN_VALUES[0];
    /**
     * AdminCmdHandler.start compares the incoming value against this to choose the disable path.
     */
    public static final String DISABLE = MSSO_SMC_CMDS_ADMIN_VALUES[1];
    /**
     * One declaration with three declarators: POST comes from index 2 of the audit values, REQUEST
     * from index 0 of the status values, and STATUS is a plain literal.
     */
    public static final String POST = MSSO_SMC_CMDS_AUDIT_VALUES[2],
            STATUS = "status", REQUEST = MSSO_SMC_CMDS_STATUS_VALUES[0];
    public static final String ISL_BASELINE = MSSO_SMC_CMDS_ISL_VALUES[0];
    public static final String ISL_SCAN = MSSO_SMC_CMDS_ISL_VALUES[1];
    public static final String ISL_PLATFORM_PACKAGES = "platform_pkgs";
    /* pkg-int scan command extends upon SCAN definition */
    public static final String SCAN_PACKAGES = MSSO_SMC_CMDS_PKGINT_VALUES[2];
    public static final String SCAN_BASELINE_DBASE = MSSO_SMC_CMDS_PKGINT_VALUES[3];
    /* items taken from the command value arrays, order must not change */
    public static final String CREATE = MSSO_SMC_CMDS_KNOX_VALUES[0];
    public static final String REMOVE = MSSO_SMC_CMDS_KNOX_VALUES[1];
    public static final String LIST = MSSO_SMC_CMDS_PKGINT_VALUES[0];
    /**
     * Angle brackets keep these two placeholder texts apart from the lowercase command words used
     * above.
     */
    public static final String UNKNOWN = "<unknown>";
    public static final String NEVER = "<never>";
    public static final String KNOX_CONTAINER_PREFIX = "-knox-";
}
