/*
 * Holds the printable fields of one card-payment sales slip as Strings: merchant, terminal, card,
 * batch, voucher, amount, barcode and QR content among them. Values come in through one of two
 * full constructors or the setters, and the getters return them unchanged; nothing is parsed,
 * checked or formatted here. The two full constructors share one argument order and differ only in
 * which optional fields they fill, so any field a constructor skips stays null until set.
 */
package com.cylalix.device.facade;

public class SalesSlip {

	/*商户名称*/
	private String merchantName;
	/*商户号*/
	private String merchantNo;
	/*终端号*/
	private String terminalNo;
	/*操作员号*/
	private String operatorNo;
	/*卡号*/
	private String cardNo;
	/*收单行号*/
	private String creditCompanyCode;
	/*pos包或收单行代码或是人民币卡号*/
	private String data44;
	/*交易类型*/
	private String transactionType;
	/*有效期*/
	private String cardValidThru;
	/*批次号*/
	private String batchNo;
	/*凭证号*/
	private String voucherNo;
	/*授权码*/
	private String authorizeNo;
	/*交易时间*/
	private String tradeTime;
	/*交易日期*/
	private String tradeDate;
	/*参考号*/
	private String referenceNo;
	/*交易金额*/
	private String tradeAmount;
	/*IC卡5F6A*/
	private String icData55;
	/*向条码打印*/
	private String barCode;
	/*向二维码打印*/
	private String QRCode;
	/*发卡行货币代码*/
	private String currencyType;
	/*附加数据*/
	private String additionalData;
	/*Bank Code*/
	private String bankCode;
	/*Merchant Code*/
	private String merchantCode;
	
	/**
	 * Leaves every field null, so a slip built this way has content only in fields later filled
	 * through setters, and each unset getter returns null.
	 */
	public SalesSlip(){
		
	}
	/**
	 * @param merchantName
	 * 		商户名称
	 * @param merchantNo
	 * 		商户号
	 * @param terminalNo
	 * 		终端号
	 * @param operatorNo
	 * 		操作员号
	 * @param cardNo
	 * 		卡号
	 * @param creditCompanyCode
	 * 		收单行号
	 * @param data44
	 * 		pos包或收单行代码或是人民币卡号
	 * @param transactionType
	 * 		交易类型
	 * @param cardValidThru
	 * 		有效期
	 * @param batchNo
	 * 		批次号
	 * @param voucherNo
	 * 		凭证号
	 * @param authorizeNo
	 * 		授权码
	 * @param tradeTime
	 * 		交易时间
	 * @param tradeDate
	 * 		交易日期
	 * @param referenceNo
	 * 		参考号
	 * @param tradeAmount
	 * 		交易金额
	 * @param icData55
	 * 		IC卡5F6A
	 * @param barCode
	 * 		向条码打印
	 * @param qRCode
	 * 		向二维码打印
	 * @param currencyType
	 * 		发卡行货币代码
	 * @param additionalData
	 * 		附加数据
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode, String data44, String transactionType,
			String cardValidThru, String batchNo, String voucherNo,
			String authorizeNo, String tradeTime, String tradeDate,
			String referenceNo, String tradeAmount, String icData55,
			String barCode, String qRCode, String currencyType,
			String additionalData) {
		// Calls Object's no-argument constructor, the same as leaving the call out.
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		this.data44 = data44;
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode = barCode;
		// Field QRCode and parameter qRCode differ in case, so this plain assignment reaches the
		// field without needing this.
		QRCode = qRCode;
		this.currencyType = currencyType;
		// bankCode and merchantCode are not assigned here, so a slip from this 21-argument
		// constructor returns null for both until their setters run.
		this.additionalData = additionalData;
	}
	
	/**
	 * Takes the same order as the constructor above, except that bankCode and merchantCode fill
	 * the seventh and eighth places where data44 stood. Every parameter is a String, so the
	 * overload is picked by argument count alone. With 22 arguments this one runs and the seventh
	 * value lands in bankCode, not data44, and every later value moves one field along compared
	 * with the 21-argument form.
	 */
	public SalesSlip(String merchantName, String merchantNo,
			String terminalNo, String operatorNo, String cardNo,
			String creditCompanyCode, String bankCode,String merchantCode,String transactionType,
			String cardValidThru, String batchNo, String voucherNo,
			String authorizeNo, String tradeTime, String tradeDate,
			String referenceNo, String tradeAmount, String icData55,
			String barCode, String qRCode, String currencyType,
			String additionalData) {
		super();
		this.merchantName = merchantName;
		this.merchantNo = merchantNo;
		this.terminalNo = terminalNo;
		this.operatorNo = operatorNo;
		this.cardNo = cardNo;
		this.creditCompanyCode = creditCompanyCode;
		// data44 is never assigned by this constructor, so getData44() returns null for slips
		// built with it unless setData44 is called.
		this.transactionType = transactionType;
		this.cardValidThru = cardValidThru;
		this.batchNo = batchNo;
		this.voucherNo = voucherNo;
		this.authorizeNo = authorizeNo;
		this.tradeTime = tradeTime;
		this.tradeDate = tradeDate;
		this.referenceNo = referenceNo;
		this.tradeAmount = tradeAmount;
		this.icData55 = icData55;
		this.barCode = barCode;
		QRCode = qRCode;
		this.currencyType = currencyType;
		this.additionalData = additionalData;
		this.bankCode = bankCode;
		this.merchantCode = merchantCode;
	}
	
	
	/**
	 * Each getter returns the stored reference as is. Each setter accepts any value, null or empty
	 * included, and replaces the previous one.
	 */
	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCreditCompanyCode() {
		return creditCompanyCode;
	}

	public void setCreditCompanyCode(String creditCompanyCode) {
		this.creditCompanyCode = creditCompanyCode;
	}
	
	

	/**
	 * Filled only by the 21-argument constructor or setData44; the 22-argument one leaves it null.
	 */
	public String getData44() {
		return data44;
	}

	public void setData44(String data44) {
		this.data44 = data44;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getCardValidThru() {
		return cardValidThru;
	}

	public void setCardValidThru(String cardValidThru) {
		this.cardValidThru = cardValidThru;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getAuthorizeNo() {
		return authorizeNo;
	}

	public void setAuthorizeNo(String authorizeNo) {
		this.authorizeNo = authorizeNo;
	}

	public String getTradeTime() {
		return tradeTime;
	}

	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	/**
	 * tradeAmount is a String, so storing or reading it involves no numeric conversion or
	 * rounding.
	 */
	public String getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	/**
	 * icData55 is kept as one opaque string; whatever it contains is neither split nor validated
	 * here.
	 */
	public String getIcData55() {
		return icData55;
	}

	public void setIcData55(String icData55) {
		this.icData55 = icData55;
	}

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String getQRCode() {
		return QRCode;
	}

	public void setQRCode(String qRCode) {
		QRCode = qRCode;
	}

	public String getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}
	/**
	 * bankCode and merchantCode are filled only by the 22-argument constructor or these setters.
	 * Slips from the other constructors return null here until set.
	 */
	public String getBankCode() {
		return bankCode;
	}
	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}
	public String getMerchantCode() {
		return merchantCode;
	}
	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	
	

}
