// Stand-in for the maker's offload tool (not available here): the "offloadConfig" part of an
// offload file's JSON header, written by JsonFileWriter.
package com.quanora.aurora.offloadtool;

public class OffloadConfig {

    /** How the payload bytes are written. */
    public enum Encoding { BASE64 }

    /** The payload digest; the name is the MessageDigest algorithm. */
    public enum DigestFormat { MD5 }

    int version;
    Encoding encoding;
    DigestFormat digestFormat;
    String agent;

    public void setVersion(int v) {
        version = v;
    }

    public void setEncoding(Encoding e) {
        encoding = e;
    }

    public void setDigestFormat(DigestFormat d) {
        digestFormat = d;
    }

    public void setAgent(String a) {
        agent = a;
    }
}
