package syrevan.com.hk.skytreeunitynativeplugin;

/**
 * Request codes must stay distinct so result and permission callbacks can tell requests apart.
 */
public class RequestCode {

    public final static int SELECT_PICTURE = 29;
    public static final int GoogleFitRequestCode = 10002;
    public static final int BleScaleRequestCode = 31;

    /**
     * Id to identify a take photo permission request.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 35;

    /**
     * Id to identify a read external storage permission request.
     */
    public static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 34;


    /**
     * Id to identify read write external from sharePhoto permission request.
     */
    public static final int REQUEST_READWRITE_EXTERNAL_FROM_SOCIALSHARING = 36;

}
