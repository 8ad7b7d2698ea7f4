/*
 * Holds an error code from the nested enum together with a message, and formats the pair for
 * logging. fromInt rebuilds a code from its int ordinal, so a code passed around as a number can
 * be turned back into the enum.
 */
package com.privotix.unityplugin;

public class CopySOResult {
    /**
     * Ordinals serve as the numeric codes: kInvalid is 0, kOK is 1, kError_File_Move is 18 and
     * kError_MaxCount is 19. Inserting or reordering constants shifts every later code.
     */
    public enum eErrorCode {
        kInvalid,
        kOK,
        kError,
        kError_WithoutExtracted, // 3
        kError_OverrideInstall, // 4
        kError_Logic_Copy, // 5
        kError_Metadata_Copy, // 6
        kError_Metadata_Delete,
        kError_BinaryPatchMD5Missing,
        kError_Logic_MD5,
        kError_Logic_XXHash,
        kError_Metadata_MD5, // 11
        kError_Metadata_XXHash,
        kError_Metadata_Invalid,
        kError_Files_Empty,
        kError_File_Copy,
        kError_Logic_Move, // 16
        kError_Metadata_Move, // 17
        kError_File_Move,
        kError_MaxCount;

        /**
         * Linear search by ordinal; any int outside 0 to 19, such as -1 or 20, falls through to
         * kInvalid.
         */
        public static eErrorCode fromInt(int code) {
            try {
                for (eErrorCode errorCode : eErrorCode.values()) {
                    if (errorCode.ordinal() == code) {
                        return errorCode;
                    }
                }
            } catch (Throwable t) {

            }

            return kInvalid;
        }
    }

    public CopySOResult() {
        // A default result reads as kInvalid with an empty message until setError is called.
        this.mErrorCode = eErrorCode.kInvalid;
        this.mErrorMsg = "";
    }

    public CopySOResult(eErrorCode code, String msg) {
        this.setError(code, msg);
    }

    public void setError(eErrorCode code, String msg) {
        this.mErrorCode = code;
        this.mErrorMsg = msg;
    }

    public eErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mErrorCode.toString());
        // Gives the enum name alone, or the name followed by a comma and the message, as in
        // "kError_Logic_MD5, details".
        if (mErrorMsg != null && !mErrorMsg.isEmpty()) {
            sb.append(", ");
            sb.append(mErrorMsg);
        }
        return sb.toString();
    }

    private eErrorCode mErrorCode;

    private String mErrorMsg;
}
