/*
 * Catalogue of SDK errors, each pairing a numeric code with an English message, grouped by range:
 * 100s for config, 1100s for account server replies, 1200s for SDK logic, 2xxx for social logins,
 * 3xxx for payments and surveys, and 9999 as the fallback. Callers can attach extra text and a
 * PaymentError, map a code back to a constant with fromCode, and fetch a localized message from
 * Android string resources by code. toJsonString then turns the error into a string for callbacks.
 * Enum constants are single shared instances, so whatever setExtra, setPaymentError and
 * createNewError store stays on that constant for every later user of it.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public enum ObterexError implements Proguard {
    /**
     * Codes 100 to 111 cover installing the SDK and loading or validating its configuration.
     */
    SdkNotInstall(100, "SDK install failed"),
    FailedToConnectToConfigServer(101, "Failed to connect to config server"),
    InvalidConfigRequestData(102, "Config server request data failed"),
    FailedToParseConfig(103, "Parse config failed"),
    InvalidConfigData(104, "Invalid game config"),
    ReflectionError(105, "Reflection error"),
    NoLocalConfigFound(106, "No local configuration found"),

    LoginCannel(107, "login cannel"),

    ProConfigEmptyError(108, "[CenturyGame error]: proConfig is empty,please check config"),
    ProConfigWrongEnviroment(109, "[CenturyGame error]: proConfig has wrong enviroment ,please change proConfig to right enviroment"),
    ConfigFileNotExistError(110,"[CenturyGame error]: config file is not exist,please check config is in assets or not"),
    ConfigFileParsingfailure(111,"[CenturyGame error]: config file parses fail,please check ddCommon.json file or package name is correct or not"),


    /**
     * Codes from 1101 upward are the account server's error replies.
     */
    WrongSignature(1101, "Signature incorrect"),
    FailedCreateID(1102, "Failed to create CenturyGame ID, please try again later"),
    WrongGameID(1103, "Incorrect game ID"),
    WrongEmail(1104, "Invalid email"),
    WrongPassword(1105, "Incorrect password"),
    WrongGUID(1106, "Invalid GUID"),
    EmailExisted(1107, "Email has already been used"),
    FailedCreateAccount(1108, "Failed to create account"),
    AccountBound(1109, "This account has already been bound"),
    EmailNotFound(1110, "Unable to find email"),
    LoginFailed(1111, "Login failed"),
    PasswordLength(1112, "Password length error"),
    FailedResetPassword(1113, "Reset password failed"),
    WrongResetPasswordToken(1114, "Reset password failed due to invalid token"),
    EmptyResetPasswordToken(1115, "Reset password failed due to empty token"),
    PasswordNotChanged(1116, "New password is similar to old one"),
    FailedChangePassword(1117, "Change password failed"),
    FailedAccountNotFound(1118, "Account not found"),
    FailedResetPasswordEmail(1119, "Couldn't send password reset email to your email address"),
    FailedWrongGameSetting(1120, "Invalid game settings"),
    FailedResetPasswordTemp(1121, "You have reset your password too many times, please try again later"),
    EmptyFPID(1122, "Empty FPID"),
    WrongPlatformId(1123, "Incorrect platform ID"),
    FailedToBindWithSocialID(1124, "Bind with Social ID failed"),
    ReachLoginLimit(1125, "Login limit exceeded"),
    EmailTooLong(1126, "Email too long"),
    /**
     * Uses code 1124, the same code as FailedToBindWithSocialID above.
     */
    FailedToUnBindWithSocialID(1124, "unBind with Social ID failed"),
    EmptySession(1127, "Session is empty"),
    SessionNotFound(1128, "Session not found"),
    SessionExpired(1129, "Session expired"),
    SessionAppMismatch(1130, "Session and current game ID mismatch"),
    BadPlatformToken(1131, "Platform token error"),
    BadPlatformType(1132, "Platform type error"),
    InvalidPlatformToken(1133, "Platform token invalid"),
    PlatformIdFpidMismatch(1134, "Platform ID and CenturyGame ID do not match"),
    PlatformInfoNotFound(1135, "Platform information is not found"),
    GetSocialBindINfoError(1144,"Request social bind informations error."),

    //Error thrown from SDK logic
    //start from 1200
    UnknownAccountType(1200, "Account type unknown"),
    UserNotLoggedIn(1201, "User not logged in"),
    UserAlreadyLoggedIn(1202, "User already logged in"),
    LoginInProgress(1203, "Another login currently in progress"),
    WrongLoginParams(1204, "Login parameters invalid"),
    FailedLoginAccount(1205, "Login failed"),
    AccountBoundToOther(1206, "Bind account failed"),
    FailedToConnectToAccountServer(1207, "Connect to account server failed"),
    FailedToParseAccountResponse(1208, "Failed to parse account response data"),

    // Facebook
    FacebookNotLoggedIn(2100, "Facebook: User not logged in"),
    FacebookLoginFailed(2101, "Facebook: User login failed"),
    FacebookGetUserDataFailed(2102, "Facebook: Failed to get user data"),
    FacebookSendRequestError(2103, "Facebook: Failed to send game invite"),
    FacebookUserCanceledAction(2104, "Facebook: User cancelled action"),
    FacebookException(2105, "Facebook: User action exception"),
    FacebookAccountBoundToOther(2106, "Facebook: CenturyGame ID is already bound to another account"),
    FacebookGetFriendsDataFailed(2107, "Facebook: Get friends data failed"),
    FacebookNeedUserFriendsPermission(2108, "Facebook: Friends permission required"),
    FacebookAppUnInstallError(2109,"Facebook: facebook app uninstall"),
    FacebookAskNullPermissionNullError(2110,"Facebook: ask facebook permission list null "),

    //Google
    GoogleCurrentPersonIsNull(2400, "Google SignIn: Get current user data failed"),
    GoogleGetAccessTokenFailed(2401, "Google SignIn: Get user token failed"),
    GoogleConnectionFailed(2402, "Google SignIn: Connection failed"),
    GoogleAccountBoundToOther(2403, "Google SignIn: CenturyGame ID is already bound to another account"),
    GoogleSignInModeUnInit(2404, "Google SignIn: google signin mode isn't init complete"),
    GoogleSignInAlreadyLogin(2405, "Google SignIn: google signin already login"),

    //Naver
    NaverLoginFail(2500, "naver sdk login fail"),
    NaverAccountBoundToOther(2501, "Naver: CenturyGame ID is already bound to another account"),
    NaverLoginCannel(2502, "Naver: Login cannel by user"),

    // Twitter
    TwitterLoginFail(2600, "Twitter sdk login fail"),
    TwitterAccountBoundToOther(2601, "Twitter: CenturyGame ID is already bound to another account"),
    TwitterLoginCannel(2602, "Twitter: Login cannel by user"),
    TwitterGetUserDataFailed(2603, "Twitter: Failed to get user data"),
    TwitterShareFailed(2604, "Twitter: Failed to share"),
    TwitterShareCannel(2605, "Twitter: share cannel"),
    TwitterUnAuthorization(2606, "Twitter: share failed, twitter UnAuthorization"),
    TwitterShareDownloadImageError(2607, "Twitter: share failed, download network image error"),
    TwitterShareImageFileNotFoundError(2608, "Twitter: share failed,  image file not found error"),


    //Payment
    //start from 3000
    FailedToConnectPaymentServer(3000, "Connection to payment server failed"),
    InvalidPaymentRequestData(3001, "Payment request data invalid"),
    FailedToParsePaymentResponse(3002, "Failed to parse payment response data"),
    UnsuccessfulPaymentResponsedata(3003, "Payment server response invalid"),
    UnsuccessfulPaymentUnLogin(3004, "Payment fail ,login first"),
    NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"),
    ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"),
    ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),

    //google payment
    InitGoogleIabFailed(3100, "Google Iab: Initialization error"),
    GoogleIabFailedToBuy(3101, "Google Iab: Purchase failed"),
    GoogleAccountNotConfigured(3102, "Google Iab: Google account not configured"),
    GoogleIabFailedToConsume(3103, "Google Iab: Unable to complete purchase"),
    GoogleIabUserCanceled(3104, "Google Iab: User canceld the purchase"),
    GoogleIabItemUnavailable(3105, "Google Iab: The item is not available"),
    GoogleIabAlreadyOwned(3106, "Google Iab: The item is already owned, you could try restart the game to get the item"),
    UnsuccessfulPaymentCurrencyUnAvailable(3107, "Google Iab:This currency does not support purchases"),
    GoogleIabConnectionFailed(3108, "Google Iab service: Connection failed"),
    DeviceUnSupportGoogleService(3109, "Google Iab service: Device UnSupport Google play Service"),
    GoogleBillingClientIsNull(3110,"Google Iab service: Google billing client is null"),
    GoogleBillingServiceDisConnect(3111,"Google Iab service: Google billing service disconnect"),
    GoogleBillingProductListIsNullFormGame(3112,"Google Iab service: product list is null from game "),
    GoogleBillingRequestSKUDetailListIsNull(3113,"Google Iab service: There wasn't available product id use to buy, because request SKU detail list is null"),
    GoogleBillingBuyingSKUNotInDetailList(3114,"Google Iab service: the product id isn't in product list"),
    GoogleBillingConsumeForSub(3115,"Google Iab service: consume subscript sku fail to request google service"),
    GoogleBillingConsumeForInApp(3116,"Google Iab service: consume InApp sku fail to request google service"),
    GoogleServiceUnavailableToPurchase(3117,"Google Iab service: Google Service Unavailable To Purchase"),
    GoogleBillingUnavailableOnDevice(3118,"Google Iab service: Billing service unavailable on device.(3)"),
    GoogleBillingServiceTimeOut(3119,"Google Iab service: Billing service unavailable ,connection timeout"),


    // Survey
    //start from 3300
    // Common respondent errors
    SurveyMonkeyUnknown(3300, "Survey monkey unknown error"),
    SurveyMonkeyToken(3301, "Could not retrieve your respondent. Be sure you're using an SDK Collector"),
    SurveyMonkeyBadConnection(3302, "There was an error connecting to the server"),
    SurveyMonkeyResponseParseFailed(3303, "There was an error parsing the response from the server"),
    SurveyMonkeyCollectorClosed(3304, "The collector for this survey has been closed"),
    SurveyMonkeyRetrievingResponse(3305, "There was a problem retrieving the user's response to this survey"),
    SurveyMonkeySurveyDeleted(3306, "This survey has been deleted"),
    SurveyMonkeyResponseLimitHit(3307, "Response limit exceeded for your plan. Upgrade to access more responses through the SDK"),
    SurveyMonkeyRespondentExitedSurvey(3308, "The user canceled out of the survey"),
    SurveyMonkeyNonExistentLink(3309, "Custom link no longer exists"),
    SurveyMonkeyInternalServerError(3310, "Internal server error"),
    SurveyMonkeyUserCanceled(3311, "The user canceled out of the survey"),

    /**
     * Fallback constant used by fromCode for an unknown code, returned by createNewError, and the
     * source of getLocalizedErrorMsg's fallback text.
     */
    ErrorUnspecific(9999, "Unspecific error");

    /**
     * Fixed by the constructor; serialized by toJsonString and used to build the localized
     * resource key.
     */
    private int errorCode;
    /**
     * Set by the constructor and replaced only by createNewError.
     */
    private String errorMsg;
    /**
     * Optional detail: getErrorMsg appends it, and toJsonString writes it whenever it is not null.
     */
    private String extra;

    /**
     * Purchase detail, set only through setPaymentError.
     */
    private PaymentError mPaymentError;

    /**
     * Holds the product id and through-cargo of a failed purchase. Both are set once in the
     * constructor and have no setters.
     */
    public static class PaymentError {

        private String mProductId;
        private String mThroughCargo;

        public PaymentError(String productId, String throughCargo) {
            this.mProductId = productId;
            this.mThroughCargo = throughCargo;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getThroughCargo() {
            return mThroughCargo;
        }

        public String toJsonString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("product_id", mProductId);
                // A null or empty through-cargo is written as the literal string "null", not JSON
                // null. For example, product "gem_1" with cargo "" gives product_id "gem_1" and
                // through_cargo "null".
                jsonObject.put("through_cargo", !TextUtils.isEmpty(mThroughCargo) ? mThroughCargo : "null");
            } catch (JSONException e) {
                // On a JSON error the trace is printed and whatever was already put is still
                // returned.
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Only code and message are set here; extra and the payment error start as null.
     */
    ObterexError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrCode() {
        return errorCode;
    }

    /**
     * Linear scan over values() in declaration order, stopping at the first match. fromCode(42)
     * returns ErrorUnspecific. fromCode(1124) returns FailedToBindWithSocialID, because it is
     * declared before FailedToUnBindWithSocialID.
     */
    public static ObterexError fromCode(int code) {
        ObterexError error = ErrorUnspecific;
        for (ObterexError e : ObterexError.values()) {
            if (e.getErrCode() == code) {
                error = e;
                break;
            }
        }

        return error;
    }

    /**
     * Returns the ErrorUnspecific constant itself, still with code 9999, after overwriting its
     * message with the given text. That text is then what every later ErrorUnspecific carries,
     * including the fallback text from getLocalizedErrorMsg.
     */
    public static ObterexError createNewError(String message) {
        ObterexError error = ErrorUnspecific;
        error.errorMsg = message;
        return error;
    }

    /**
     * The value stays on the shared constant. An empty string changes nothing in getErrorMsg, but
     * toJsonString still writes it because that method only checks for null.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPaymentError(PaymentError paymentError) {
        mPaymentError = paymentError;
    }

    public PaymentError getPaymentError() {
        return mPaymentError;
    }

    /**
     * Joins the message and a non-empty extra with a bare comma. For example, LoginFailed with
     * extra "timeout" gives "Login failed,timeout".
     */
    private String getErrorMsg() {
        return errorMsg + (!TextUtils.isEmpty(extra) ? ("," + extra) : "");
    }

    /**
     * Looks up the string resource named "fp__error_" plus the code in the current activity, so it
     * needs a current activity from ContextUtils to succeed.
     */
    public static String getLocalizedErrorMsg(int errorCode) {
        Activity activity = ContextUtils.getCurrentActivity();
        // Integer division gives 0 for codes from -999 to 999, and those get a leading "0". So 105
        // becomes key "fp__error_0105", while 3000 stays "fp__error_3000".
        String errCodeSuffix = (errorCode / 1000) == 0 ? "0" + errorCode : String.valueOf(errorCode);
        try {
            return ResourceUtils.getString(activity, "fp__error_" + errCodeSuffix);
        } catch (Exception e) {
            e.printStackTrace();
            return ErrorUnspecific.errorMsg;
        }
    }

    /**
     * Writes errorCode always, extra when not null, and paymentError as an embedded JSON string,
     * not a nested object; the message is not included. For example, LoginFailed with nothing
     * attached gives {"errorCode":1111}.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            if (extra != null) {
                json.put("extra", extra);
            }
            if (mPaymentError != null) {
                json.put("paymentError", mPaymentError.toJsonString());
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only if a put throws, so callers can get null.
        return null;
    }
}
