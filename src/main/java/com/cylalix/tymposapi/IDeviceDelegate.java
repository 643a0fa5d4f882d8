package com.cylalix.tymposapi;

import java.util.HashMap;

/**
 * Callbacks for IDeviceApi operations, registered through setDelegate. Connect and disconnect
 * results arrive here as well as in the return value. onUpdateWorkingKey always carries four flags
 * in a fixed order: main key, PIN, MAC and TRACK key. The map callbacks use the keys listed in
 * each comment.
 */
public interface IDeviceDelegate {
	/**
	 * 说明：<br />
	 * 执行connectDevice方法，成功后，回调onConnectedDevice(true)<br />
	 * 如果失败，回调onConnectedDevice(false)<br />
	 * @param result 成功后，变量为true
	 */
	public void onConnectedDevice(boolean result);


	/**
	 * 说明：<br />
	 * 执行disconnectDevice方法，成功后，回调onDisconnectedDevice(true)<br />
	 * 如果失败，回调onDisconnectedDevice(false)<br />
	 *
	 * @param result 成功后，变量为true
	 */
	void onDisconnectedDevice(boolean result);


	/**
	 * 说明：<br />
	 * 执行updateWorkingKey方法，需要监听此方法的回调;<br />
	 * 返回值result[]数组内容说明：<br />
	 * 一共四个元素：<br />
	 * result[0]:代表主密钥写入情况<br />
	 * result[1]:代表PIN工作密钥写入情况<br />
	 * result[2]:代表MAC工作密钥写入情况<br />
	 * result[3]:代表TRACK工作密钥写入情况<br />
	 * @param result
	 */
	public void onUpdateWorkingKey(boolean[] result);


	/**
	 * <br />
	 * 返回结果data说明<br />
	 * data.put("errorCode", 0); //返回的错误码的信息<br />
	 * data.put("status", 1); //底层解析成功的标识，1表示成功，0表示失败<br />
	 * data.put("result", "00000000000001F6"); //底层返回的值，一般是mac加密信息<br />
	 * data.put("pinblock", ""); // 现在是主密钥加密信息<br />
	 * @param data
	 */
	void onGetMacWithMKIndex(HashMap data);


	/**
	 * //data 接收数据的说明: <br />
	 * data.put("status", 3); // 返回失败的错误码的信息 <br />
	 * data.put("cardbin", ""); // 卡号 <br />
	 * data.put("name", "");<br />
	 * data.put("exp_date", "");<br />
	 * data.put("service_code", "");<br />
	 * data.put("pinblock", "");<br />
	 * data.put("cardseq", "");<br />
	 * data.put("cardtype", "");<br />
	 * data.put("field55", null);<br />
	 * data.put("cvm_result", "");<br />
	 * @param data 返回所有的磁道数据
	 */
	void onReadCard(HashMap data);


	/**
	 * 等待刷卡时回调
	 */
	public void onWaitingcard();


	/**
	 * 读电子现金余额回调方法
	 * //data 接收数据的说明
	 * data.put"balance", 1";   --->0不支持余额读取  1支持余额读取
	 * data.put"balance_amt", 0"; --->返回余额
	 * @param data
	 */
	public void onReadCardData(HashMap data);


	/**
	 * 降级交易
	 *
	 * //data 接收数据的说明
	 * contentPrompt;   --->提示金额
	 * deviceSN;  --->设备SN号
	 * operator;  ---> 操作员信息
	 * lastTradeCheck;  --->上笔交易的校验结果
	 * @param paras
	 */
	public void onDownGradeTransaction(HashMap paras);
}
