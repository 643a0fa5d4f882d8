package com.cylalix.tymposapi;

import com.cylalix.device.delegate.UpgradeListener;
import com.cylalix.device.facade.SalesSlip;

import java.util.HashMap;
import java.util.List;

/**
 * 支付设备的基础api接口
 */


public interface IDeviceApi {
	/**
	 * 设置回调接口
	 * @param deviceDelegate 回调接口实例
	 */
	public void setDelegate(IDeviceDelegate deviceDelegate);

	/**
	 * 初始化设备
	 * @param deviceLinkMode
	 * 传入uart: 串口设备， bluetooth：蓝牙设备 ,usb: USB设备
	 * @return
	 * 初始化设备完成的标志
	 */
	public boolean initDevice(String deviceLinkMode);

	/**
	 * 连接设备
	 * @param macOrName
	 * 连接串口或者USB设备，传入串口名称或者USB设备名称 <br />
	 * 蓝牙连接时，传入蓝牙设备的MAC地址
	 * @return
	 * 返回连接设备的标志
	 */
	public boolean connectDevice(String macOrName);

	/**
	 * 断开设备
	 * @return
	 * 返回断开设备完成的标志
	 */
	public boolean disconnectDevice();


	/**
	 * 获取设备连接状态
	 * @return
	 * 返回设备连接状态标识
	 */
	public boolean isConnected();


	/**
	 * 获得当前版本
	 * @return
	 * 返回当前设备驱动版本
	 */
	public String getVersion();

	/**
	 * 终止当前操作，如刷卡、输入密码等操作
	 */
	public void cancel();

	/**
	 * 更新密钥
	 * @param keyIndex 密钥索引
	 * @param keyType
	 * 密钥类型：  <br />
	 * 1 全部  <br />
	 * 2 TWK <br />
	 * 3 TAK   <br />
	 * 4 TPK <br />
	 * 5 ESAM主密钥  <br />
	 * 6 ESAM维护密钥  <br />
	 * @param value 密钥值
	 * @return 表示密钥哪部分写入成功
	 */
	public boolean[] updateWorkingKey(String keyIndex, String keyType, String value);


	/**
	 * 更新ESAM的主密钥
	 * @param keyData
	 * @return
	 */
	public boolean updateMainKey(byte keyData[]);


	/**
	 * 获得设备sn号
	 * @return sn号
	 */
	public String getDeviceSN();


	/**
	 * 获得设备的唯一csn号
	 * @return csn号
	 */
	public String getDeviceCSN();


	/**
	 * 计算MAC
	 * @param keyIndex 主密钥索引
	 * @param inputData 参与计算的数据
	 *
	 * @return 计算结果
	 */
	public HashMap getMacWithMKIndex(int keyIndex, byte inputData[]);


	/**
	 * 读卡
	 * @param preActionSetting
	 * 是否在读卡操作前进行预操作： 0-不进行任何操作，1-首先关闭磁卡通道；2-首先产品勾号确认提示
	 * @param amount
	 * 交易金额
	 * @param cardTimeout
	 * 读卡流程超时时间
	 * @param readCardOpt
	 *            读卡模式：  <br />
	 * 1为磁卡流程，即进行刷磁卡------><br />
	 * 2为IC卡流程，即检卡------>检IC卡分支------>IC分支------>IC复位，上电------>返回已插入 <br />
	 * 3 为纯磁卡流程，即只检刷磁卡------>该模式下不会进行上电操作--->会一直进行检卡动作<br />
	 * 4 为检IC卡流程，即只检卡 <br />
	 * 5 分为检卡流程，即检挥卡---关闭和封装IC通道;开启非接----->开启非接通道----->送上电命令并上电成功------>内置非接gac
	 * <br />
	 * 6 分为检卡流程，即检挥卡---关闭和封装IC通道;开启非接-----> 返回卡片复位数据后（关闭非接且APP提供此关闭完成标志），<br />
	 * 此时开启非接通道----->送apdu------>返回apdu <br />
	 * @param extras
	 * 扩展参数
	 *
	 * @return
	 */
	public HashMap readCard(String preActionSetting, String amount, byte cardTimeout, byte readCardOpt, Object... extras);


	/**
	 * 获得密钥控件输入密码
	 * @param tips 提示信息
	 * @param extras 扩展参数
	 * @return 返回命令字+响应数据
	 */
	public String getEncPinblock(String tips, Object... extras);

	/**
	 * No-argument overload of the method below; that overload documents null for the case where no
	 * field-59 data is needed.
	 */
	public boolean confirmTransaction();

	/**
	 * 确认当前交易
	 * @param tradeData
	 * 59域的值的交易请求或交易返回数据，无需交易明文数据是，传null
	 * @return 如果操作成功返回true<br />
	 * 操作失败返回false
	 */
	public boolean confirmTransaction(String tradeData);


	/**
	 * 读取下载模式的交易内容和状态
	 * @param type
	 * @return
	 */
	public HashMap getTradeInfo(String type);

	/**
	 * 执行下载模式的IC交易
	 * @param stage
	 * @param emvData
	 * @return
	 */
	public HashMap ICTradeResponse(String stage, String emvData);


	/**
	 * 获得设备型号
	 * @return 返回的是设备的型号
	 */
	public String getDeviceModel();

	/**
	 * 输入密码
	 * @param tips

	 * 验证密码 1：脱机验证  2：联机验证
	 * @return
	 */
	public boolean verifyPin(String tips);

	/**
	 * 打印凭条
	 * @param printSlip 凭条信息
	 * @param settlementData 结算数据
	 * @param printMode 0 为返回模式， 1为下载模式
	 * @return
	 */
	public boolean printSalesSlip(SalesSlip printSlip, HashMap settlementData, byte printMode);




	/**
	 * 设置终端参数
	 * @param paraID 参数ID <br />
	 * 2-密钥控件支持的剪切板个数，默认23，范围（16-23）<br />
	 * 4-音量大小 0 静音模式，2 普通模式，5 大声模式，值范围（0-5） <br />
	 * 5-开关机时，是否删除终端上商户流水数据，其目的是在终端没有上告的情况下，把终端上的流水数据进行删除  0不删除，1执行删除，<br />
	 * 其他末使用
	 * 6-设置刷卡读写器工作模式，默认使用磁条卡刷卡模式，注意此种模式不一定适用于所有刷卡程序  0降噪模式，1加噪模式，其他未使用<br />
	 * 7-设置 后台应用程序启动标识，0：不启动后台程序 1：启动后台程序 2：保持进化 <br />
	 * 8-凭信打印开关，默认为1：0:不打印凭详 1:打印凭详 <br />
	 * 9-设置整个蓝牙连接过程中不执行复位，主要是解决某些双界面稳定性 0：执行复位 1：不执行复位 <br />
	 * @param paraValue 参数值
	 * @return 设置成功返回true，否则为false
	 */
	public boolean setTerminalParam(byte paraID, Object paraValue);


	/**
	 * 升级固件
	 * @param FingerPrintImage 升级包数据
	 * @param delegate 进度更新回调
	 * @return 返回true表示：升级成功
	 */
	public boolean upgradeFirmware(byte[] FingerPrintImage, UpgradeListener delegate);

	/**
	 * 更新 AID
	 * @param inputData AID参数
	 * @return 操作成功返回true<br />
	 * 操作失败返回false<br />
	 */
	public boolean updateAID(byte[] inputData);


	/**
	 * 更新 RID
	 * @param inputData RID参数
	 * @return 操作成功返回true<br />
	 * 操作失败返回false<br />
	 */
	public boolean updateRID(byte[] inputData);


	/**
	 * 更新 CA
	 * @param inputData CA参数
	 * @return 操作成功返回true<br />
	 * 操作失败返回false<br />
	 */
	public boolean updateCA(byte[] inputData);


	/**
	 * 异常上告接口
	 */
	public HashMap getTerminalStatus();


	/**
	 * 校验密钥值
	 *
	 * @param inputData 待校验的数据
	 * @return
	 */
	public boolean checkKeyValue(String inputData);

	/**
	 * 获得设备硬件版本信息
	 * @return 返回硬件版本号
	 */
	public String getHardwareVersion();


	/**
	 * 设置本地设备的别名
	 * @param alias
	 * @return
	 */
	public boolean setDeviceAlias(String alias);

	/**
	 * 读取设备的电量信息
	 * @return
	 */
	public int queryPower();

	/**
	 * 获得设备的模式
	 * @return
	 */
	public String getDeviceMode();

	/**
	 * 设置是否打开调试模式
	 * @param isOpened
	 */
	public void setDebugMode(boolean isOpened);


	/**
	 * 获得密钥的状态，返回密钥是否已经下载的标识位
	 * @return
	 */
	public boolean[] getKeyStatus();


	/**
	 * 打开IC通道
	 * @return
	 */
	public boolean openICChannel();


	/**
	 * 关闭IC通道
	 * @return
	 */
	public boolean closeICChannel();

	/**
	 * 打开特定的通道
	 * @return
	 */
	public boolean openChannel(Byte channel);

	/**
	 * 关闭特定的通道
	 * @return
	 */
	public boolean closeChannel(Byte channel);


	/**
	 * 提供APP与设备进行信息交互 <br />
	 * @param dataToSend 发送的数据<br />
	 * @param neededLength 发送数据的长度
	 * @param receivedData 接收数据的buffer
	 * @param waitTime 等待时间
	 * @return 接收数据的长度
	 */
	public int transCommand(byte[] dataToSend, int neededLength, byte[] receivedData, int waitTime);



	/**
	 * 清空终端的AID信息 <br />
	 * 注意：<br />需要重新下载一遍AID信息
	 * @return
	 */
	public boolean clearAID();


	/**
	 * 清空终端的RID信息 <br />
	 * 注意：<br />需要重新下载一遍RID信息
	 * @return
	 */
	public boolean clearRID();



	/**
	 * 清空终端的CA信息 <br />
	 * 注意：<br />需要重新下载一遍CA信息
	 * @return
	 */
	public boolean clearCA();



	/**
	 * 查询终端已有的AID\RID\CA密钥索引
	 * @return
	 */
	public HashMap getPosInfo();

	/**
	 * 上传EMV配置信息
	 * @param inputData EMV配置文件
	 * @return
	 */
	public boolean uploadEmvConfig(byte[] inputData);

	/**
	 * 查询上一次EMV配置信息上传的日期
	 * @return
	 */
	public long emvConfigLastUploadDateTime();


	/**
	 * 获取EMV配置信息
	 * @return
	 */
	public byte[] getEmvConfig();


	/**
	 * 查询当前终端的工作密钥校验值列表
	 * @return
	 */
	public List getTWKCheckValues();


	/**
	 * 升级终端的软件版本
	 * @param firmware
	 * @return
	 */
	public boolean updateTerminalSoftware(byte[] firmware);


	/**
	 * 操作内部屏幕，在屏幕上显示
	 * @param content
	 * @param line
	 * @return
	 */
	public boolean displayTextOnScreen(String content, int line);



	/**
	 * 清空整个屏幕
	 * @return
	 */
	public boolean clearScreen();


	/**
	 * 设置终端日期时间
	 * @param dateTime
	 * @return
	 */
	public boolean setTerminalDateTime(long dateTime);


	/**
	 * 判断终端是否被锁死
	 * @return
	 */
	public boolean isTerminalLocked();


	/**
	 * 判断密码控件是否就绪
	 * @return
	 */
	public boolean isPinpadReady();



	/**
	 * 查询AID的索引
	 * @return
	 */
	public int getAIDIndex();


	/**
	 * 查询RID的索引
	 * @return
	 */
	public int getRIDIndex();
	/**
	 * 查询CA的索引
	 * @return
	 */
	public int getCAIndex();


	/**
	 * 自定义输入 <br />
	 * 	输入字母、数字等信息<br />
	 * @param title 标题信息
	 * @param requestContent 需要显示的输入的提示内容，例如：请输入邮箱等提示信息
	 * @param length 输入的长度
	 * @param timeout 超时时间
	 * @return
	 */
	public HashMap deviceCustomInput(String title, String requestContent, Byte length, int timeout);


}
