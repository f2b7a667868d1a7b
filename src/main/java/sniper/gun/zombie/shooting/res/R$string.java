/*
 * Integer resource identifiers for string entries, passed to resource lookups to fetch the text.
 * The private constructor keeps the class from being instantiated.
 */
package sniper.gun.zombie.shooting.res;

public final class R$string {
    public static final int default_web_client_id = 2131886233;
    public static final int firebase_database_url = 2131886260;
    public static final int gcm_defaultSenderId = 2131886264;
    public static final int google_api_key = 2131886266;
    public static final int google_app_id = 2131886267;
    public static final int google_crash_reporting_api_key = 2131886268;
    public static final int google_storage_bucket = 2131886269;
    public static final int project_id = 2131886322;

    private R$string() {
    }
}
