/*
 * A single control unit that manages the tree of units kept in JpDetailBean: it loads units from
 * jar folders or files, attaches units under parents, builds proxy units that mirror another
 * unit's information, and removes units together with their children. Each attachment writes
 * MyJpPath and ParentJpPath into the child's UnitDetailBean, gives the child the parent's
 * ClassLoader when it has none, and registers the child in the parent's JpDetailBean. It then
 * usually asks the command console to repaint. Creating a proxy raises a ProxyCount string on the
 * real base unit through JP commands, and killing a proxy lowers it. The JarSet and SystemExit
 * callbacks react to values written into this unit's own detail bean, while the file helpers and
 * logging methods delegate to Util and LogPrint.
 */
package jp.brisarex;

import java.util.List;

import jp.brisarex.info.UnitInfoData;
import jp.brisarex.info.UnitInformation;
import jp.brisarex.jpcommand.JpPath;
import jp.brisarex.jplink.jplink;
import jp.brisarex.sandbox.Terminator;
import jp.brisarex.unitcontainer.Terminable;
import jp.brisarex.unitloader.UnitJarLoader;
import jp.brisarex.unitloader.UnitLoader;

/**
 *
 * 全ユニットの制御が行えるユニット。<BR>
 * jp.commonは、シンプレックスの普遍的な機能を提供し、ユニットのロードや<BR>
 * 世代の生成、不要となったユニットの殺去を行う。
 *
 */
public class common extends  UnitBaseCtrl {

	/**
	 * Created lazily by getInstance; every later call returns this same object.
	 */
	private static common cmn;

	/**
	 * Private, so the only way in is getInstance. It registers JarSet and SystemExit as listened
	 * keywords, which are exactly the two keywords UnitInterfaceListener handles.
	 */
	private common(){
		UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
		myUdb.setString("UnitName","JpSystem");

		myUdb.setString("version","6.4.4");

		myUdb.setString("creator","Sample Works Team");

		myUdb.setString("since","1998.9.12");
		myUdb.addUnitListener("JarSet");
		myUdb.addUnitListener("SystemExit");
		// Marking this unit as a daemon keeps it out of JarUnitList, because the JarSet listing
		// skips daemon units.
		myUdb.setDaemon(true);
	}

	/**
	 * 世代の生成を行う
	 * @return common common
	 */
	public static common getInstance(){
		// The unit is created and registered with UnitLoader under "common" only on the first
		// call.
		if (cmn == null){
			cmn = new common();
			UnitLoader.setUnit("common", cmn);
		}
		return cmn;
	}


	/**
	 * Left empty: this unit works only through listener callbacks and direct method calls.
	 */
	@Override
	public void doAction() {

	}

	/**
	 *
	 * @param  strPlugInPath プラグインが格納されているフォルダ
	 * 引数で受け取った値を元にフォルダを設定する。
	 */
	public void setJarFolder(String strPlugInPath){
		// Points UnitJarLoader at a plugin folder; loading itself happens inside UnitJarLoader.
		UnitJarLoader.setJarFolderUnit(strPlugInPath);
	}
	public void setJarFile(String strPlugInPath){
		UnitJarLoader.setJarFileUnit(strPlugInPath);
	}

	/**
	 *
	 * @param  strKeyWord キーワード
	 * 引数で受け取ったキーワードに応じた処理を行う。
	 */
	@Override
	public void UnitInterfaceListener(String strKeyWord) {

		// Each handled keyword reads its argument from this unit's own detail bean under the same
		// key.
		UnitDetailBean myUdb = JpDetailBean.getUnitDetail(this);
		if ("JarSet".equals(strKeyWord)){

			// The JarSet value is the plugin folder path, which is trimmed before the folder is
			// set.
			String jarDir =myUdb.getString("JarSet");
			setJarFolder(jarDir.trim());
			JpDetailBean JpUnit = JpDetailBean.getInstance();
			List<String> listPluginName = JpUnit.getJpUnitNameList();

			String strJarRootUnitList = "";

			String strJarUnitList = "";
			String strJarUnitNameList = "";
			// blnFirst turns true after the first listed unit, so commas appear only between
			// entries. Example: with root units A (daemon), B and C, where C has no view name, the
			// lists become JarUnitList "B,C", JarUnitNameList "B:<view of B>,C:C" and
			// JarRootUnitList "A,B,C".
			boolean blnFirst = false;
			for(int intCopyPlug =0;intCopyPlug < listPluginName.size();intCopyPlug ++ ){
				String strPlugName = listPluginName.get(intCopyPlug);
				UnitBaseImpl tmpUnit = JpUnit.get(strPlugName);
				// Null entries, proxy units, daemon units and the local unit are left out of the
				// two filtered lists. JarRootUnitList still gets every name and places its commas
				// by loop index.
				if (tmpUnit != null && !(tmpUnit instanceof ProxyUnit)){
					UnitDetailBean tmpUdb = JpDetailBean.getUnitDetail(tmpUnit);
					if (tmpUdb.isDaemon()==false && !strPlugName.equals(JpDetailBean.getlocalunit())){
						if (blnFirst){
							strJarUnitList += ",";
						}
						strJarUnitList += strPlugName;


						String strUnitName = JpUnit.getUnitViewName(strPlugName);
						if (strUnitName == null){
							strUnitName = strPlugName;
						}
						if (blnFirst){
							strJarUnitNameList += ",";
						}
						strJarUnitNameList += strPlugName+":"+strUnitName;

						blnFirst = true;
					}
				}
				if (intCopyPlug > 0){
					strJarRootUnitList += ",";
				}
				strJarRootUnitList +=strPlugName;

			}
			// The three lists are published as strings on jp.brisarex by running JP commands, each
			// value wrapped in single quotes.
			JpCommandRunning("jp.brisarex.setString('JarRootUnitList','"+strJarRootUnitList+"');");
			JpCommandRunning("jp.brisarex.setString('JarUnitList','"+strJarUnitList+"');");
			JpCommandRunning("jp.brisarex.setString('JarUnitNameList','"+strJarUnitNameList+"');");
			return;
		}else if ("SystemExit".equals(strKeyWord)){

			// The program exits only when the written value equals the local unit name, so a
			// SystemExit value naming any other unit is ignored.
			String strSystemExit =myUdb.getString("SystemExit");
			if (strSystemExit !=null&&strSystemExit.equals(JpDetailBean.getlocalunit())){
				LogPrint.setLogPrint("commonでおわります","I");

				// Terminator is invoked before System.exit(0) ends the JVM with status 0.
				Terminator.getInstance().terminate();
				System.exit(0);
			}
		}
	}

	/**
	 * Same shutdown sequence as the SystemExit callback, but with no check on the local unit name.
	 */
	public void forceout(){
		Terminator.getInstance().terminate();
		System.exit(0);
	}


	/**
     * 新しい世代をjp.commonの下に生成する
	 * @param UnitClassNM ユニットに設定するクラス名
	 * @return UnitBaseImpl UnitBaseImpl
	 */
	public UnitBaseImpl setUnit(String UnitClassNM){
		// Class-name overloads of setUnit pass straight through to UnitLoader.
		return UnitLoader.setUnit(UnitClassNM);
	}

	public void setUnit(String UnitClassNM,UnitBaseImpl untCtrl){
		UnitLoader.setUnit(UnitClassNM, untCtrl);
	}

	public UnitBaseImpl setUnit(String UnitClassNM,String strCtrlClass){
		return UnitLoader.setUnit(UnitClassNM, strCtrlClass);
	}
	
	/**
	 * Copies the value stored under strFromKeyWord in one unit's detail bean to strToKeyWord in
	 * another's. It returns false without writing when either unit is not found or the source
	 * value is null. Example: ("jp.a","x","jp.b","y") makes b's "y" refer to a's "x".
	 */
	public boolean setCopyObject(String strFromUnit,String strFromKeyWord,String strToUnit,String strToKeyWord){
		UnitBaseImpl FromUnit = JpDetailBean.getInstance().getUnit(strFromUnit);
		UnitBaseImpl ToUnit = JpDetailBean.getInstance().getUnit(strToUnit);
		if (FromUnit != null & ToUnit != null){
			UnitDetailBean FromUnitUdb = JpDetailBean.getUnitDetail(FromUnit);
			UnitDetailBean ToUnitUdb = JpDetailBean.getUnitDetail(ToUnit);
			if (FromUnitUdb.get(strFromKeyWord)== null){
				return false;
			}
			ToUnitUdb.set(strToKeyWord, FromUnitUdb.get(strFromKeyWord));
		}
		// True only when both units were resolved; the null-value case has already returned false
		// above.
		return FromUnit != null & ToUnit != null;

	}

	  /**
	   * Both paths must be data paths, or IllegalArgumentException is thrown before anything is
	   * written.
	   */
	  public void setCopyObject(JpPath srcPath, JpPath destPath) throws IllegalArgumentException {

		    if (!srcPath.isData())
		      throw new IllegalArgumentException("コピー元が情報パスではありません。");
		    if (!destPath.isData())
		      throw new IllegalArgumentException("コピー先が情報パスではありません。");

		    JpDetailBean.getUnitDetail(destPath.getUnit()).set(destPath.getDataKey(), srcPath.getDataObject());

		    // After the write, the destination unit's listener is called with the key, so the
		    // destination handles the copy like any other update to that key.
		    destPath.getUnit().UnitInterfaceListener(destPath.getDataKey());

		  }
	
	

	  
	  /**
	   * The repaint command "<console>.repaint();" is sent only when Simplex.commandConsole is
	   * neither null nor empty.
	   */
	  public void repaint(){
			if (Simplex.commandConsole != null && !Simplex.commandConsole.equals("")){
				this.JpCommandRunning(Simplex.commandConsole + ".repaint();");
			}else{
				return;
			}
	  }

	/**
	 * Moves a stored unit under a new parent. First the object is copied from strKeepUnit's
	 * strKeepName into this unit (jp.brisarex) under the same key; if that object is a
	 * UnitBaseImpl, it is renamed, given new paths, registered under strSuperUnit, and the
	 * temporary key is removed. Every failure path logs an error and returns false.
	 */
	public boolean setSubUnit(String strSuperUnit,String strUnitName,
				String strKeepUnit,String strKeepName){

			UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit);
			boolean blnRet = false;
			if (ctrlSuperUnit != null){
				boolean blnCopy = setCopyObject(strKeepUnit, strKeepName,"jp.brisarex",strKeepName);
				if (blnCopy==false){
					LogPrint.setLogPrint("指定されたオブジェクトの下層化に失敗しました。オブジェクトが取得できませんでした。CopyObjectErr["+strKeepUnit+":"+strKeepName+"]", "E");
					return blnRet;
				}
				UnitDetailBean thisUdb = JpDetailBean.getUnitDetail(this);
				if (thisUdb.get(strKeepName) != null){
					if (thisUdb.get(strKeepName) instanceof UnitBaseImpl){

						UnitBaseImpl targetUnit = (UnitBaseImpl)thisUdb.get(strKeepName);

						UnitDetailBean Udb = JpDetailBean.getUnitDetail(targetUnit);
						Udb.setUnitNM(strUnitName);
						JpDetailBean.setUnitName(targetUnit,strUnitName);

						Udb.setString("ThisUnitName",strUnitName);

					    //JpPathを修正
						Udb.setString("MyJpPath", (strSuperUnit+"."+strUnitName).substring(3));

						Udb.setString("ParentJpPath", strSuperUnit);

						JpDetailBean.setUnitDetail(targetUnit,Udb);
						JpDetailBean.setInstance(targetUnit);

						// setUnit then recomputes MyJpPath from the parent's MyJpPath and the name
						// just stored through setUnitName, and registers the unit in the parent.
						setUnit(ctrlSuperUnit,targetUnit);
						this.repaint();

						// The temporary copy in this unit's detail bean is dropped only after the
						// unit is registered under its parent.
						thisUdb.remove(strKeepName);

						blnRet= true;
					}
				}
			}
			if (blnRet == false){
				LogPrint.setLogPrint("指定されたオブジェクトの下層化に失敗しました。", "E");
			}
			return blnRet;
	  }
	  
	  /**
	   * The child's MyJpPath becomes the parent's MyJpPath plus "." plus the child's unit name,
	   * and ParentJpPath becomes the parent's MyJpPath. Example: parent "a", child "b" gives "a.b"
	   * and "a". The child is registered in the parent's JpDetailBean under its UnitNM, and that
	   * bean is stored back.
	   */
	  public void setUnit(UnitBaseImpl ctrlSuperUnit,UnitBaseImpl ctrlChildUnit){

			UnitDetailBean UdbSuperUnit = JpDetailBean.getUnitDetail(ctrlSuperUnit);
			UnitDetailBean UdbSubUnit = JpDetailBean.getUnitDetail(ctrlChildUnit);

			String ParentJpPath =  UdbSuperUnit.getString("MyJpPath");

			UdbSubUnit.setString("MyJpPath", ParentJpPath+"."+JpDetailBean.getUnitName( ctrlChildUnit));
			UdbSubUnit.setString("ParentJpPath", ParentJpPath+"");


			JpDetailBean.setUnitDetail(ctrlChildUnit,UdbSubUnit);

			JpDetailBean JpSystemDetail = JpDetailBean.getInstance( ctrlSuperUnit);

			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlChildUnit);

			String UnitClassNM = Udb.getUnitNM();

			// A child without its own ClassLoader takes the parent's, so later class loads and
			// isLoadable checks made with the child as parent still find a loader.
			if (Udb.get("ClassLoader") ==null){
				Udb.set("ClassLoader",JpDetailBean.getUnitDetail(ctrlSuperUnit).get("ClassLoader"));
			}

			JpSystemDetail.set(UnitClassNM, ctrlChildUnit);

			JpDetailBean.setInstance(ctrlSuperUnit,JpSystemDetail);

			this.repaint();

		
	  }
	  
	  /**
	   * Returns quietly when either argument is empty, when the parent path does not resolve, or
	   * when the jar yields no unit.
	   */
	  public void setSubUnit(String strSuperUnit,String strSubUnitFile){
			if ("".equals(strSuperUnit) || "".equals(strSubUnitFile)){
				return;
			}
			UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit);
			UnitBaseImpl ctrlSubUnit = UnitJarLoader.getJarUnit(strSubUnitFile);
			if (ctrlSuperUnit == null || ctrlSubUnit ==null){
				return;
			}
			setUnit(ctrlSuperUnit,ctrlSubUnit);
			this.repaint();
	  }

		/**
		 * Does the same path and ClassLoader handling as the two-unit setUnit, but registers the
		 * child under strUnitName instead of its UnitNM and also stores the child's instance. It
		 * does not repaint; callers do that themselves.
		 */
		public void setUnit(UnitBaseImpl ctrlSuperUnit,UnitBaseImpl ctrlChildUnit,String strUnitName){

			UnitDetailBean UdbSuperUnit = JpDetailBean.getUnitDetail(ctrlSuperUnit);
			UnitDetailBean UdbSubUnit = JpDetailBean.getUnitDetail(ctrlChildUnit);

			String ParentJpPath =  UdbSuperUnit.getString("MyJpPath");

			UdbSubUnit.setString("MyJpPath", ParentJpPath+"."+JpDetailBean.getUnitName( ctrlChildUnit));
			UdbSubUnit.setString("ParentJpPath", ParentJpPath+"");


			JpDetailBean.setUnitDetail(ctrlChildUnit,UdbSubUnit);

			JpDetailBean JpSystemDetail = JpDetailBean.getInstance( ctrlSuperUnit);

			UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlChildUnit);

			if (Udb.get("ClassLoader") ==null){
				Udb.set("ClassLoader",JpDetailBean.getUnitDetail(ctrlSuperUnit).get("ClassLoader"));
			}

			JpSystemDetail.set(strUnitName, ctrlChildUnit);
			JpDetailBean.setInstance(ctrlChildUnit);
			JpDetailBean.setInstance(ctrlSuperUnit,JpSystemDetail);

		
	  }

	  /**
	   * The unit is resolved from its path; a failed lookup reaches the error-log branch of
	   * setProxyUnit.
	   */
	  public void setProxyUnit(String strUnit,String strUnitName){

		  UnitBaseImpl ctrlCopyBaseUnit= JpDetailBean.getInstance().getUnit(strUnit);
		    
		  setProxyUnit(ctrlCopyBaseUnit, strUnitName);    	
	  }
	  
	  /**
	   * Acts only when strUnit contains "jp.brisarex.jplink" and the jplink unit holds a
	   * UnitInformation under "<linkId>.UnitInformation"; otherwise nothing is created.
	   */
	  public void setLinkProxyUnit(String strUnit,String strUnitName){
		  
		  LogPrint.setLogPrint(this, "strUnit = "+strUnit, "D");
		  LogPrint.setLogPrint(this, "strUnitName = "+strUnitName, "D");
		  if (strUnit.indexOf("jp.brisarex.jplink") >= 0){
			  UnitBaseImpl ctrlLinkUnit= JpDetailBean.getInstance().getUnit("jp.brisarex.jplink");
			  UnitDetailBean myUdb = JpDetailBean.getUnitDetail(ctrlLinkUnit);
			  // The link id is the last path segment, e.g. "jp.brisarex.jplink.x" gives "x".
			  String strLinkId = strUnit.substring(strUnit.lastIndexOf(".")+1);
			  String strOldLinkId = jplink.getOldLinkName(strLinkId);
			  
			  LogPrint.setLogPrint(this, "strLinkId = "+strLinkId, "D");
			  LogPrint.setLogPrint(this, "strOldLinkId = "+strOldLinkId, "D");
			  		  
			  if (myUdb.get(strLinkId+".UnitInformation") instanceof UnitInformation){
				  
				  UnitInformation info = (UnitInformation)myUdb.get(strLinkId+".UnitInformation");
				  String strCopyBaseUnitPath = "";
				  String ProxyPath = "jp."+strUnitName;
				  					  
				  // For a link id containing "common", every "jp.brisarex" in the information text
				  // is rewritten to "jp.<linkId>", and the tree path is strUnit plus the proxy
				  // name.
				  if (strLinkId.indexOf("common") >= 0){					  
					  String strInformation = info.getInformation().replaceAll("jp.brisarex", "jp."+strLinkId);
					  info = new UnitInformation(strInformation,false);					  
					  strCopyBaseUnitPath = strUnit+"."+strUnitName;
				  }else{
			  
					  UnitInfoData infoUnitPath = info.getUnitInfoData("INFO_UNIT_PATH");
			  		  UnitInfoData infoThisUnit = info.getUnitInfoData("INFO_THIS_UNIT_NAME");
			  
			  		  String strThisUnit = strOldLinkId;
			  		  String strInformation  = info.getInformation();
			  		  
			  		  // Only one rewrite is applied. If the link was renamed, "jp.<old>" becomes
			  		  // "jp.<new>". Otherwise, if strUnitName starts with the link id and is
			  		  // exactly 14 characters longer, "jp.<id>" becomes "jp.<strUnitName>".
			  		  // Failing both, the first INFO_UNIT_PATH entry is replaced by "jp.<id>".
			  		  if (!(strOldLinkId.equals(strLinkId))){
			  			  strInformation = strInformation.replaceAll("jp."+strOldLinkId, "jp."+strLinkId);
					  }else if (!strUnitName.equals(strLinkId) && strUnitName.indexOf(strLinkId) == 0 && (strLinkId.length() + 14) == strUnitName.length()){
						  strInformation = strInformation.replaceAll("jp."+strLinkId, "jp."+strUnitName);
					  }else if (infoUnitPath.size() > 0){
						  String unitPath = infoUnitPath.get(0);
						  strInformation = strInformation.replaceAll(unitPath,"jp."+strLinkId);
					  }			  
					  
					  // The tree path's last segment defaults to the old link id, but the first
					  // INFO_THIS_UNIT_NAME entry takes its place when one is present.
					  if (infoThisUnit.size() > 0){
						  strThisUnit  = infoThisUnit.get(0);				  
					  }			  			  			  			  
			  		  
					  info = new UnitInformation(strInformation,false);
					  strCopyBaseUnitPath = strUnit+"."+strThisUnit;
				  }
				  // The proxy path is always "jp.<strUnitName>". The proxy is registered at the
				  // root level of JpDetailBean, and no ProxyCount is changed here.
				  info.setProxyPath(ProxyPath);
				  info.setTreePath(strCopyBaseUnitPath);
				  ProxyUnit ctrlProxy = new ProxyUnit(info,strUnitName);
				  JpDetailBean.getInstance().set(strUnitName, ctrlProxy);
				  JpDetailBean.setInstance(ctrlProxy);	
				  this.repaint();
			  }	  
		  }
	  }

	  public void setProxyUnit(String strCopyBaseUnitPath,String strUnitName, String strSuperUnit){

		  UnitBaseImpl ctrlCopyBaseUnit= JpDetailBean.getInstance().getUnit(strCopyBaseUnitPath);

		  // 参照先が見つからなければ最後のProxyUnitのまま使う
		  while (ctrlCopyBaseUnit instanceof ProxyUnit){
			  ProxyUnit pxyUnit = (ProxyUnit)ctrlCopyBaseUnit;
			  // Each hop looks up the unit the proxy reflects. For a chain A to B to C where C is
			  // a real unit, the loop ends at C, and fresh information is then built from C.
			  UnitBaseImpl baseUnit = JpDetailBean.getInstance().getUnit(pxyUnit.getStrReflectUnit());
			  if (baseUnit == null)	break;
			  ctrlCopyBaseUnit = baseUnit;
		  }

		  UnitBaseImpl ctrlSuperUnit= JpDetailBean.getInstance().getUnit(strSuperUnit);

		  if (ctrlCopyBaseUnit != null && ctrlSuperUnit !=null){
			  UnitInformation info = null;
			  String ProxyPath = "";
			  // A proxy base has its information reused, with the proxy path "<super>.<name>". A
			  // real base gets new information built for "<super>.<name>", which is then rebuilt
			  // from its text with the true flag, and the proxy path is "jp.<name>".
			  if (ctrlCopyBaseUnit instanceof ProxyUnit){
				  info = ((ProxyUnit)ctrlCopyBaseUnit).getUnitInformation();
				  ProxyPath = strSuperUnit+"." + strUnitName; 
			  }else{
				  info = new UnitInformation(ctrlCopyBaseUnit, strSuperUnit+"." + strUnitName);
				  info = new UnitInformation(info.getInformation(),true);
				  ProxyPath = "jp." +strUnitName; 
			  }
			  info.setProxyPath(ProxyPath); //ListenerPath
			  info.setTreePath(strCopyBaseUnitPath);

			  // The proxy is attached under the super unit by the name-taking setUnit before the
			  // base unit's ProxyCount is raised.
			  ProxyUnit ctrlProxy = new ProxyUnit();
			  ctrlProxy.setUnitInformation(info);
			  setUnit(ctrlSuperUnit, ctrlProxy, strUnitName);

			  this.incrementProxyCount(ctrlProxy);
			  this.repaint();
		  }else{
			  LogPrint.setLogPrint("ProxyUniが設定できませんでした。"+
			  				       "\nstrUnit = "+strCopyBaseUnitPath +
			  				       "\nstrUnitName = "+strUnitName +
			  				       "\nstrSuperUnit = "+strSuperUnit,"E");
		  }

	  }
	  
	  /**
	   * Builds a root-level proxy: its tree path is "jp." plus the base unit's MyJpPath, and its
	   * own MyJpPath is just strUnitName.
	   */
	  public void setProxyUnit(UnitBaseImpl ctrlCopyBaseUnit,String strUnitName){

		  // 参照先が見つからなければ最後のProxyUnitのまま使う
		  while (ctrlCopyBaseUnit instanceof ProxyUnit){
			  ProxyUnit pxyUnit = (ProxyUnit)ctrlCopyBaseUnit;
			  UnitBaseImpl baseUnit = JpDetailBean.getInstance().getUnit(pxyUnit.getStrReflectUnit());
			  if (baseUnit == null)	break;
			  ctrlCopyBaseUnit = baseUnit;
		  }
		  
		  if (ctrlCopyBaseUnit != null){
			  UnitInformation info = null;
			  // MyJpPath is read after the chain walk, so the tree path refers to the final unit
			  // reached and not to the proxy passed in.
			  UnitDetailBean myUdb =  JpDetailBean.getUnitDetail(ctrlCopyBaseUnit);
			  String strCopyBaseUnitPath = "jp."+myUdb.getString("MyJpPath");
			  String ProxyPath = "jp." +strUnitName;
			  if (ctrlCopyBaseUnit instanceof ProxyUnit){
				  info = ((ProxyUnit)ctrlCopyBaseUnit).getUnitInformation();
			  }else{
				  info = new UnitInformation(ctrlCopyBaseUnit, "jp." + strUnitName);
				  info = new UnitInformation(info.getInformation(),true);
			  }
			  info.setProxyPath(ProxyPath); //ListenerPath
			  info.setTreePath(strCopyBaseUnitPath);
			  ProxyUnit ctrlProxy = new ProxyUnit();
			  ctrlProxy.setUnitInformation(info);
			  UnitDetailBean Udb = JpDetailBean.getUnitDetail(ctrlProxy);
			  Udb.setUnitNM(strUnitName);
			  Udb.setString("MyJpPath", strUnitName);
			  JpDetailBean.getInstance().set(strUnitName, ctrlProxy);
			  JpDetailBean.setInstance(ctrlProxy);
			  
			  this.incrementProxyCount(ctrlProxy);
			  this.repaint();
		  }else{
			  LogPrint.setLogPrint("JpCommand :: 解析","setProxyUnit ユニットがありません ","E");
		  }

	  }



	  /**
	   * ProxyUnitの下にサブユニットを設定する
	   * 
	   * @param superProxyUnit 親となるProxyUnit
	   * @param unitName サブユニット名
	   */
	  public void setSubUnit(ProxyUnit superProxyUnit, String unitName) {

		    // 既存の UnitBaseImpl に ProxyUnit を設定して、そのユニットを superProxyUnit の下に登録
		    String unitPath = superProxyUnit.getStrReflectUnit() + "." + unitName;
		    // unitPath is the child under the reflected unit, and proxyPath is the same child
		    // under this proxy's own path. Example: reflected "jp.a", proxy MyJpPath "p" and
		    // unitName "c" give "jp.a.c" and "jp.p.c". An existing proxyPath returns early, so
		    // repeated calls create nothing new.
		    UnitDetailBean superUdb = JpDetailBean.getUnitDetail(superProxyUnit);
			String strCopyBaseUnitPath = "jp."+superUdb.getString("MyJpPath");
			String proxyPath = strCopyBaseUnitPath + "." + unitName;

			UnitBaseImpl baseUnit = JpDetailBean.getInstance().getUnit(unitPath);
			UnitBaseImpl myUnit = JpDetailBean.getInstance().getUnit(proxyPath);

			if (myUnit != null) return;

		    UnitBaseImpl ctrlProxy;

		    if (baseUnit != null){

		    	UnitInformation baseInfo = JpDetailBean.getUnitInformation(baseUnit);
		    	// The real child's information text has every occurrence of unitPath rewritten to
		    	// proxyPath, so paths inside it point through the proxy.
		    	String strInformation = baseInfo.getInformation().replaceAll(unitPath,proxyPath);

				UnitInformation info = new UnitInformation(strInformation,false);

				info.setProxyPath(proxyPath); //ListenerPath
				info.setTreePath(unitPath);


				LogPrint.setLogPrint("proxyPath:" + proxyPath, "D");
				LogPrint.setLogPrint("unitPath  :" + unitPath, "D");

				ctrlProxy = new ProxyUnit(info, unitName);


				setUnit(superProxyUnit, ctrlProxy, unitName);

				// Only the new node is repainted here, and only when a command console is set.
				if (Simplex.commandConsole != null && !Simplex.commandConsole.equals("")){
					this.JpCommandRunning(Simplex.commandConsole + ".setNodeRepaint('"+ proxyPath +"');");
				}

				return;

		    } else {
		    	 // When the real child is not present locally, the proxy path is rebuilt from the
		    	 // super proxy's ProxyPath. A request is sent only when the reflected path starts
		    	 // with "jp.brisarex.jplink.sendUnit."; any other path does nothing.
		    	 UnitInformation info = JpDetailBean.getUnitInformation(superProxyUnit);

		    	 proxyPath = info.getProxyPath() + "." + unitName;
		    	 strCopyBaseUnitPath = superProxyUnit.getStrReflectUnit();
		    	 int  intSendUnit = strCopyBaseUnitPath.indexOf("jp.brisarex.jplink.sendUnit.");
		    	 if (intSendUnit == 0){
		    		 // Example: "jp.brisarex.jplink.sendUnit.L.a.b" gives linkWord "L.a.b",
		    		 // linkname "L", superUnitName "a.b" and superUnitPath "jp.a.b.<unitName>".
		    		 String linkWord = strCopyBaseUnitPath.substring("jp.brisarex.jplink.sendUnit.".length());
		    		 String linkname = linkWord.substring(0,linkWord.indexOf("."));
		    		 String superUnitName= linkWord.substring(linkWord.indexOf(".")+1);
		    		 String superUnitPath = "jp."+superUnitName+"."+unitName;
		    		 LogPrint.setLogPrint("linkname     :"+linkname,"D");
		    		 LogPrint.setLogPrint("superUnitPath:"+superUnitPath,"D");
		    		 LogPrint.setLogPrint("proxyPath  :"+proxyPath,"D");

		    		 LogPrint.setLogPrint("コマンドコンソール  :"+Simplex.commandConsole,"D");
		    		 if (Simplex.commandConsole == null || "".equals(Simplex.commandConsole)){
		    			 return;
		    		 }
		    		 // With console "jp.console", "jp." is replaced by ".", which yields
		    		 // "jp.brisarex.jplink.sendUnit.L.console.returnUnitInformation('L','jp.a.b.<unitName>','<proxyPath>');".
		    		 String jpCommand = "jp.brisarex.jplink.sendUnit."+linkname+
		    		 					Simplex.commandConsole.replaceAll("jp.", ".") +".returnUnitInformation('" +
		    		 					linkname+"','" +	superUnitPath+"','" +	proxyPath+"');";
		    		 LogPrint.setLogPrint("jpCommand     :"+jpCommand,"D");
		    		 JpCommandRunning(jpCommand);
		    	 }

		    }


	  }

	/**
	 * Counts are kept only on the real base unit; when the reflected unit is itself a proxy,
	 * nothing changes. A missing base is not a ProxyUnit either, so the command is still sent,
	 * with count 1.
	 */
	private void incrementProxyCount(ProxyUnit ctrlProxy){
		String strCopyBaseUnitPath = ctrlProxy.getStrReflectUnit();
		UnitBaseImpl ctrlCopyBaseUnit= JpDetailBean.getInstance().getUnit(ctrlProxy.getStrReflectUnit());
		if (!(ctrlCopyBaseUnit instanceof ProxyUnit)){
			int intProxyCount = this.getProxyCount(ctrlCopyBaseUnit);
			intProxyCount++;

			JpCommandRunning(strCopyBaseUnitPath+".setString('ProxyCount','"+intProxyCount+"');");

		}
	}
	/**
	 * Runs only when the reflected unit exists and is not a proxy, and writes back the count minus
	 * one.
	 */
	private void decrementProxyCount(ProxyUnit ctrlProxy){
		String strCopyBaseUnitPath = ctrlProxy.getStrReflectUnit();
		UnitBaseImpl ctrlCopyBaseUnit= JpDetailBean.getInstance().getUnit(ctrlProxy.getStrReflectUnit());
		if (ctrlCopyBaseUnit != null && !(ctrlCopyBaseUnit instanceof ProxyUnit)){
			int intProxyCount = this.getProxyCount(ctrlCopyBaseUnit);
			intProxyCount--;


			JpCommandRunning(strCopyBaseUnitPath+".setString('ProxyCount','"+intProxyCount+"');");

		}
	}

	/**
	 * Follows proxies through their tree path, recursively, down to a real unit and reads its
	 * ProxyCount string. Example: "3" gives 3. A missing value, a null unit or an unparsable value
	 * gives 0; the unparsable case also logs an error.
	 */
	private int getProxyCount(UnitBaseImpl ctrlUnit){
		int intProxyCount = 0;
		if (ctrlUnit != null){
			if (ctrlUnit instanceof ProxyUnit){
				ProxyUnit Punit = (ProxyUnit)ctrlUnit;
				UnitBaseImpl ctrlBaseUnit= JpDetailBean.getInstance().getUnit(Punit.getUnitInformation().getTreePath());
				if (ctrlBaseUnit != null){
					return getProxyCount(ctrlBaseUnit);
				}
			}

			UnitDetailBean UdbSuper = JpDetailBean.getUnitDetail(ctrlUnit);
			if (UdbSuper.getString("ProxyCount") !=null){

				try{
					intProxyCount = Integer.valueOf(UdbSuper.getString("ProxyCount"));
				}catch(NumberFormatException e){
					LogPrint.setLogPrint("JpCommand :: 解析","ProxyCount異常 差し替えを行います ","E");
				}
			}
		}
		return intProxyCount;
	}


	/**
	 *
	 * @param  strSuperUnit JpPath（変換前）"jp."で始まる世界
	 * @param  strSubFolder JARを格納したサブフォルダ
	 * @return 状態
	 * 親Unit配下に下層化してユニットを配置する。
	 */
	public  static boolean setSubFolderUnit(String strSuperUnit,String strSubFolder){
		// Rejects empty strings with false; otherwise it returns true once the delegation returns.
		if ("".equals(strSuperUnit) || "".equals(strSubFolder)){
			return false;
		}
		UnitJarLoader.setJarFolderSubUnit(strSuperUnit,strSubFolder);
		return true;
	}

	/**
     * 新しい世代をstrSuperUnitの下に生成する
	 * @param UnitClassNM ユニットに設定するクラス名
	 * @param strCtrlClass 生成するクラスの名前
	 * @param strSuperUnit 親ユニットのJpPath
	 * @return 常にnull
	 */
	public UnitBaseImpl setUnit(String UnitClassNM,String strCtrlClass,String strSuperUnit){

		// Requires that the parent exists and that its detail bean holds a ClassLoader;
		// strCtrlClass is loaded through that loader.
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(strSuperUnit);
		if (ctrlSuperUnit !=null){
			UnitDetailBean Udb =JpDetailBean.getUnitDetail(ctrlSuperUnit);
			ClassLoader Loader = (ClassLoader)Udb.get("ClassLoader");

			if (Loader !=null){
				UnitBaseImpl getCtrl = UnitLoader.getUnitBaseImpl(strCtrlClass, Loader);


				if (getCtrl!=null){

					UnitDetailBean Udb2 =JpDetailBean.getUnitDetail(getCtrl);

					// Everything up to the first dot is cut when "jp." appears: "jp.a" plus "b"
					// gives "a.b", and ParentJpPath becomes "a". A path with no remaining dot gets
					// an empty ParentJpPath.
					String strMyJpPath = strSuperUnit+"."+UnitClassNM;
					if ( strMyJpPath.indexOf("jp.")>-1){
						int intFirstDot =strMyJpPath.indexOf(".");
						strMyJpPath = strMyJpPath.substring(intFirstDot+1, strMyJpPath.length());
					}
					Udb2.setString("MyJpPath",strMyJpPath);
					String strParentJpPath = "";
					if (strMyJpPath.lastIndexOf(".") > 0 ){
						strParentJpPath =strMyJpPath.substring(0, strMyJpPath.lastIndexOf("."));
					}
					Udb2.setString("ParentJpPath",strParentJpPath);
					Udb2.setUnitNM(UnitClassNM);
					String UnitName = Udb2.getString("UnitName");
					if (UnitName == null){
						Udb2.setString("UnitName",UnitClassNM);
					}
					JpDetailBean.setUnitDetail(getCtrl,Udb2);
					JpDetailBean.setUnitName(getCtrl,UnitClassNM);

					// setUnit then recomputes MyJpPath from the parent's own MyJpPath and
					// registers the new unit in the parent.
					setUnit(ctrlSuperUnit,getCtrl);
				}
				// The parent's unit lists are rebuilt even when the class failed to load. They are
				// published as "<super>.UnitList" and "<super>.UnitNameList", with no daemon or
				// proxy filtering, unlike JarSet.
				JpDetailBean JpUnit = JpDetailBean.getInstance(ctrlSuperUnit);

				List<String> listPluginName = JpUnit.getJpUnitNameList();

				String strUnitList = "";
				String strUnitNameList = "";
				for(int intCopyPlug =0;intCopyPlug < listPluginName.size();intCopyPlug ++ ){
					String strPlugName = listPluginName.get(intCopyPlug);

					if (intCopyPlug > 0){
						strUnitList += ",";
					}
					strUnitList +=strPlugName;
					String strUnitName = JpUnit.getUnitViewName(strPlugName);
					if (strUnitName == null){
						strUnitName = strPlugName;
					}
					if (intCopyPlug > 0){
						strUnitNameList += ",";
					}
					strUnitNameList +=strPlugName+":"+strUnitName;
				}
				JpCommandRunning("jp.brisarex.setString('"+strSuperUnit+".UnitList','"+strUnitList+"');");
				JpCommandRunning("jp.brisarex.setString('"+strSuperUnit+".UnitNameList','"+strUnitNameList+"');");
				this.repaint();
				// Returns null on this path as well as on every other.
				return null;
			}

		}

		return null;
	}

	/**
	 *
	 * @param  loadClass jar内に記述されたユニットのクラス名
	 * jp.commonをSuperUnitとして登録されたjar内でローダブルかどうかを判定する
	 */
	public boolean isLoadable(String loadClass){
		// Checks against the loader of jp.brisarex.
		return isLoadable(loadClass,"jp.brisarex");
	}

	/**
	 *
	 * @param  loadClass jar内に記述されたユニットのクラス名
	 * @param  superUnit 判定するユニット名
	 * superUnitとして登録されたjar内でローダブルかどうかを判定する
	 */
	public boolean isLoadable(String loadClass,String superUnit){
		// False when the parent unit is missing or has no ClassLoader in its detail bean.
		UnitBaseImpl ctrlSuperUnit = JpDetailBean.getInstance().getUnit(superUnit);
		if (ctrlSuperUnit !=null){
			UnitDetailBean Udb =JpDetailBean.getUnitDetail(ctrlSuperUnit);
			ClassLoader Loader = (ClassLoader)Udb.get("ClassLoader");

			if (Loader !=null){
				return UnitLoader.isLoadable(loadClass,Loader);
			}
		}
		return false;
	}

	
	/**
	 *
	 * @param unitname	kill対象
	 * 対象をKillして手続きも終了する。
	 */
	public void doUnitKill(String unitname){


		// Splits on a literal dot and walks "jp.a.b" by resolving "a" in the root bean, then "b"
		// in a's bean. Paths with one segment, or whose first segment is not "jp", resolve nothing
		// and kill nothing.
		String[] strSuper = unitname.split("[.]");

		UnitBaseImpl ctrl2 = null;
		JpDetailBean JpSystemDetail = null;
		String strUnitName="";
		if (strSuper.length > 1 && strSuper[0].equals("jp")){
			// jp.abc.def
			for (int intCount=0;intCount<strSuper.length;intCount++){
				if (intCount == 1){
					JpSystemDetail = JpDetailBean.getInstance();
					ctrl2 = JpSystemDetail.get(strSuper[intCount]);
					strUnitName=strSuper[intCount];

				}

				if (intCount > 1){
					JpSystemDetail = JpDetailBean.getInstance(ctrl2);
					if (JpSystemDetail != null){
						ctrl2 = JpSystemDetail.get(strSuper[intCount]);
						strUnitName=strSuper[intCount];
					}else{
						LogPrint.setLogPrint("jp.brisarex", "Unit多層化エラー ：SurperUnit未定義 ", "E");
					}

				}
			}
		}

		if (ctrl2!=null){

			// Kills the subtree first, then removes the name from the container that held the last
			// segment, then repaints.
			doUnitKill(ctrl2);
			JpSystemDetail.remove(strUnitName);
			this.repaint();
		}

	}
	/**
	 *
	 * @param ubcUnit	kill対象
	 * 配下のユニットも対象をKillし、手続きも終了する
	 */
	private void doUnitKill(UnitBaseImpl ubcUnit){

		// Proxies lower the base unit's ProxyCount before anything else is torn down.
		if (ubcUnit instanceof ProxyUnit ){
			this.decrementProxyCount((ProxyUnit)ubcUnit);

		}


		JpDetailBean JpSystemDetail = JpDetailBean.getInstance(ubcUnit);


		// Children are killed depth-first before the parent's doQuit runs. A unit with no
		// JpDetailBean of its own is neither quit nor removed.
		if (JpSystemDetail != null){
			for (int intCount=0;intCount<JpSystemDetail.size();intCount++){
				UnitBaseImpl ctrl2 = JpSystemDetail.get(intCount);

				if (ctrl2!=null){
					this.doUnitKill(ctrl2);
				}
			}

			if (ubcUnit instanceof Terminable){
				Terminable unit = (Terminable)ubcUnit;
				unit.doQuit();
			}

			JpDetailBean.setRemoveInstance(ubcUnit);

		}

	}

	/**
	 * Asks the console to show the version of strUnitPath; nothing happens without a console.
	 */
	public void viewVersion(String strUnitPath){

			if (Simplex.commandConsole != null && !Simplex.commandConsole.equals("")){
				this.JpCommandRunning(Simplex.commandConsole + ".viewVersion('"+ strUnitPath +"');");
			}else{
				return;
			}

	}

	public boolean mkdir(String strDir){
		// Each file helper delegates to Util, logs at level D on success and E on failure, and
		// returns Util's result.
		boolean ret = Util.md(strDir);
		if (ret == true){
			LogPrint.setLogPrint(this,"フォルダ作成に成功しました。","D");
		}else{
			LogPrint.setLogPrint(this,"フォルダ作成に失敗しました。","E");
		}
		return ret;
	}
	public boolean cp(String copyFrom,String copyTo){
		boolean ret = Util.cp(copyFrom, copyTo);
		if (ret == true){
			LogPrint.setLogPrint(this,"ファイルのコピーに成功しました。","D");
		}else{
			LogPrint.setLogPrint(this,"ファイルのコピーに失敗しました。","E");
		}
		return ret;
	}
	public boolean rm(String deleteFilePath){
		boolean ret = Util.rm(deleteFilePath);
		if (ret == true){
			LogPrint.setLogPrint(this,"ファイルの削除に成功しました。","D");
		}else{
			LogPrint.setLogPrint(this,"ファイルの削除に失敗しました。","E");
		}
		return ret;
	}
	public boolean mv(String name,String name2){
		boolean ret = Util.mv(name, name2);
		if (ret == true){
			LogPrint.setLogPrint(this,"ファイルの改名に成功しました。","D");
		}else{
			LogPrint.setLogPrint(this,"ファイルの改名に失敗しました。","E");
		}
		return ret;
	}

	/**
	 *
	 * @param msg 出力するメッセージ
	 */
	public void println(String msg){
		// Plain messages go to the log at level I, and the same holds for info.
		LogPrint.setLogPrint(msg, "I");

	}

	public void info(String msg) {
	   	LogPrint.setLogPrint(msg,"I");

	}

		/**
		 *
		 * @param milliSecond 待ち時間
		 * 動作を一時停止する
		 */
		public void waiting(int milliSecond){
		    // On interruption, the stack trace is printed and the interrupt flag is restored
		    // before returning early.
		    try {
			    Thread.sleep(milliSecond);
		    } catch (InterruptedException e) {
			    e.printStackTrace();
			    Thread.currentThread().interrupt();
		    }
		}

		/**
		 *
		 * ノードＩＤを取得
		 */
		public String getnodeid(){
			// getNodeId is an alias for this method; both read the node id from the root
			// JpDetailBean.
			return JpDetailBean.getInstance().getNodeId();
		}
		/**
		 *
		 * ノードＩＤを取得
		 */
		public String getNodeId(){
			return getnodeid();
		}
		/**
		 *
		 * 警告表示
		 */
		public void warn(String message) {
			// Warnings are logged at level W with this unit as the source.
			LogPrint.setLogPrint(this,message,"W");
		}

		/**
		 *
		 *
		 * アラートを表示
		 */
		public void alert(String message) {
			
			// The message is shown through the console's setMassage with level 'W', embedded in
			// single quotes; without a console it is logged as a warning instead.
			if (Simplex.commandConsole != null && !"".equals(Simplex.commandConsole)) {
				String command = Simplex.commandConsole+".setMassage('"+ message + "','W');";
				JpDetailBean.JpCommandRunning(command);
			} else {
				LogPrint.setLogPrint(this,message,"W");
			}
		}

}
