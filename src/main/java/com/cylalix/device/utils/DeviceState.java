/*
 * Holds per-device byte arrays plus two single-byte values, status and mode, behind plain getters
 * and setters with no checks. Callers share the arrays they pass in and get back, since references
 * are stored and returned as they are. Eight accessor pairs each use a field other than the one
 * their name gives. The rest map one to one. Unset arrays read as null, and status and mode read
 * as 0.
 */
package com.cylalix.device.utils;

/**
 * 设备数据集合体
 * 注意，该类未做同步，仅适用于单线程操作
 *
 */

public class DeviceState{

    /**
     * Read and written only through getRandom and setRandom.
     */
    private byte[] sessionKey=null;
    /**
     * Read and written only through getCardId and setCardId.
     */
    private byte[] iv=null;
    /**
     * Read and written only through getChallenge and setChallenge.
     */
    private byte[] mac=null;

    /**
     * Read and written only through getResponse and setResponse.
     */
    private byte[] header=null;
    private byte[] random=null;
    private byte[] cardId=null;
    private byte[] challenge=null;
    private byte[] response=null;
    private byte[] ciphertext=null;
    private byte[] plaintext=null;
    private byte[] signature=null;
    private byte[] publicKey=null;


    private byte[] certificate=null;
    private byte status;
    private byte[] atr = null;
    private byte[] seed = null;


    private byte mode;

    /**
     * Returns the random field, which setSessionKey also writes, so a set followed by a get
     * through this pair gives back the same array.
     */
    public byte[] getSessionKey() {
        return random;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.random = sessionKey;
    }

    /**
     * Backed by the cardId field, while getCardId and setCardId use iv.
     */
    public byte[] getIv() {
        return cardId;
    }

    public void setIv(byte[] iv) {
        this.cardId = iv;
    }

    /**
     * Backed by the challenge field, while getChallenge and setChallenge use mac.
     */
    public byte[] getMac() {
        return challenge;
    }

    public void setMac(byte[] mac) {
        this.challenge = mac;
    }

    /**
     * Backed by the response field, while getResponse and setResponse use header.
     */
    public byte[] getHeader() {
        return response;
    }

    public void setHeader(byte[] header) {
        this.response = header;
    }

    /**
     * Returns the sessionKey field, written only by setRandom.
     */
    public byte[] getRandom() {
        return sessionKey;
    }

    public void setRandom(byte[] random) {
        this.sessionKey = random;
    }

    public byte[] getCardId() {
        return iv;
    }

    public void setCardId(byte[] cardId) {
        this.iv = cardId;
    }

    public byte[] getChallenge() {
        return mac;
    }

    public void setChallenge(byte[] challenge) {
        this.mac = challenge;
    }

    public byte[] getResponse() {
        return header;
    }

    public void setResponse(byte[] response) {
        this.header = response;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public void setCiphertext(byte[] ciphertext) {
        this.ciphertext = ciphertext;
    }

    public byte[] getPlaintext() {
        return plaintext;
    }

    public void setPlaintext(byte[] plaintext) {
        this.plaintext = plaintext;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte[] getAtr() {
        return atr;
    }

    public void setAtr(byte[] atr) {
        this.atr = atr;
    }

    public byte[] getSeed() {
        return seed;
    }

    public void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
