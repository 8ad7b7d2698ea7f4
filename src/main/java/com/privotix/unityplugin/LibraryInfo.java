package com.privotix.unityplugin;

/**
 * One file that DynamicSOLoader copies or moves and verifies: a logic library, a metadata file or
 * other engine data, with the hashes it must match.
 */
public class LibraryInfo {
    public enum eVerifyType {
        MD5,
        XXHash
    }

    private String mName;
    private String mMD5;
    private String mXXHash;
    private int mPriority;
    private boolean mIsSplit;
    private long mFileSize = 0;
    private eVerifyType mVerifyType = eVerifyType.MD5;

    public LibraryInfo(String name, String md5, String xxHash, int priority, boolean isSplit) {
        mName = name;
        mMD5 = md5;
        mXXHash = xxHash;
        mPriority = priority;
        mIsSplit = isSplit;
    }

    public String getName() {
        return mName;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String md5) {
        mMD5 = md5;
    }

    public String getXXHash() {
        return mXXHash;
    }

    public void setXXHash(String xxHash) {
        mXXHash = xxHash;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public boolean isSplit() {
        return mIsSplit;
    }

    public void setSplit(boolean isSplit) {
        mIsSplit = isSplit;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public eVerifyType getVerifyType() {
        return mVerifyType;
    }

    /** The hash the file was checked with; how long the check took (ms) is not kept. */
    public void setVerifyType(eVerifyType verifyType, long verifyTime) {
        mVerifyType = verifyType;
    }
}
