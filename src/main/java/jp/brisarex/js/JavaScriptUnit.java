/*
 * Runs JavaScript for a unit on a javax.script engine, binding this object as "jp" and the parent
 * unit as "parent" so scripts can call the public methods below. load reads a file, rewrites each
 * jp.<unit path>.<method>(args) statement into a call to doJpCommand, and evaluates the result;
 * doJpCommand rebuilds the command text and hands it to JpDetailBean.JpCommandRunning. Each
 * successful eval scans the script text for function declarations and records them in lstFunc and
 * hashFunc. doAction and UnitInterfaceListener rely on those records, so a script must be
 * evaluated before either can reach a function.
 */
package jp.brisarex.js;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import jp.brisarex.JpDetailBean;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitBaseImpl;
import jp.brisarex.jplink.jplink;
import jp.brisarex.js.util.JFile;

/**
 * JavaScriptの実行環境フロントエンドCLASS。
 *
 */
public class JavaScriptUnit extends UnitBaseCtrl{
	/**
	 * Set only after engine.eval succeeds, so it holds the last script that ran without throwing.
	 */
	String lastEvalScript = "";//最後に実行したスクリプト
    /**
     * Maps a function name to the signature text that getFunctionList stored in lstFunc, such as
     * foo mapped to "foo(a, b)"; isFunction checks its keys.
     */
    private HashMap<String,String> hashFunc = new HashMap<String,String>();
	/**
	 * Shared JpDetailBean instance that getUnit uses to resolve unit paths.
	 */
	private JpDetailBean system;

	/**
	 * The script manager.
	 */
	ScriptEngineManager manager;

	/**
	 * The script engine.
	 */
	ScriptEngine engine;

	/**
	 * Function list.
	 */
	List<String> lstFunc = new ArrayList();

	/**
	 * Bindings.
	 */
	Bindings bindings = null;

	/**
	 * Calls the script's doAction() if recorded, otherwise doaction(), never both; script errors
	 * are logged at level "E" and not rethrown.
	 */
	@Override
	public void doAction() {
		// JavaScriptRuntime Actionイベント
		try {
            if (this.isFunction("doAction")){
            	this.eval("doAction();");
            }else if (this.isFunction("doaction")){
            	this.eval("doaction();");
            }
        } catch(ScriptException e) {
        	LogPrint.setLogPrint("スクリプトの実行に失敗しました：" + e.getClass().getName() + "：" + e.getMessage(),"E");
        }

	}

	/**
	 * The changed key's value is read as a string before the scan, and a null value suppresses the
	 * call even when a matching function exists.
	 */
	@Override
	public void UnitInterfaceListener(String strCngDataKey) {
		//変更アイテムidと変更データの受け取り
		LogPrint.setLogPrint("JSUインターフェイスリスナー：[" + strCngDataKey + "]","D");
		Object objArgs = this.getUnitDetail().getString(strCngDataKey);
		LogPrint.setLogPrint("JSUインターフェイスリスナー：objArgs = [" + objArgs + "]","D");
		// 各ファンクションマッピング用 引数あり無し判定有効化
		try {
			if (strCngDataKey != null){
				boolean doFunc = false;
		        // A recorded entry matches when its text before the first "(" equals the key; for
		        // example, entry "onChange(v)" with key "onChange" leads to
		        // invokeFunction("onChange", value).
		        for (Iterator<String> iterator = lstFunc.iterator(); iterator.hasNext();) {
		        	// function内の第一パントレス()内をflg管理
		            String func = iterator.next();

				    int intFirst = func.indexOf("(");
		            // intFirst > 0 requires a non-empty name, so entries that begin with "(" never
		            // match.
		            if (intFirst > 0){
		            	// 変更したkey名と実行予定function名をイコールチェックして存在すれば実行フラグON
		                if (strCngDataKey.equals(func.substring(0,intFirst))){
		                    doFunc = true;
		                }
		           }
		        }

			      if (doFunc) {
			    	  if (objArgs != null) {
			        	// jsの外部インターフェース参照
			        	this.invokeFunction(strCngDataKey, objArgs);
			    	  }
			      }

			}
		} catch (Exception e) {
			// Any failure, including a missing function in the engine, is printed and logged here
			// instead of reaching the caller.
			e.printStackTrace();
			LogPrint.setLogPrint("スクリプトの実行に失敗しました：" + e.getClass().getName() + "：" + e.getMessage(),"E");
		}
	}

	/**
	 * javaScriptUnit コンストラクタ
	 *
	 */
	public JavaScriptUnit(UnitBaseImpl unitSuper){
		system = JpDetailBean.getInstance();

	    // Bindings must be taken from the engine before bind runs, because bind writes into them;
	    // ENGINE_SCOPE entries appear as globals in later evals.
	    manager = new ScriptEngineManager();

	    engine = manager.getEngineByName("js");

	    bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
	    // The "jp" binding is what the rewritten statements from changeJpCommandLine call into via
	    // jp.doJpCommand.
	    this.bind("jp", this);

		//root設定
	    this.setParent(unitSuper);
	}

	/**
	 * setParent.
	 *
	 */
	protected void setParent(UnitBaseImpl unit) {
		// A null parent is skipped by bind, leaving "parent" undefined in scripts.
		this.bind("parent", unit);
	  }

	/**
	 * Bind.
	 */
	protected void bind(String name, UnitBaseImpl unit) {
		// A null unit or null name returns without binding anything.
		if (unit == null)
			return;

		if (name == null) {
			return;
		}
	    this.bindings.put(name, unit);
	}

	/**
	 * jp.コマンドをjpUnitファンクションに変換
	 * strUnitPath JSスクリプト
	 */
	protected String changeJpCommandLine(String str){
    	// Text without "jp." is returned unchanged.
    	int iJpCom = str.indexOf("jp.");
    	// jp. を含む場合のみ変換
    	if (iJpCom >= 0){

    		// Every ";" splits the text, including one inside a string; pieces are rejoined with
    		// ";" below. String.split drops trailing empty pieces, so "a;b;" gives two pieces and
    		// the final ";" is restored only because the original ends with one.
    		String[] jpArgs = str.split(";");
    		//分解されたコマンド内のjp，コマンドを検索する
    		int count =1;
    		StringBuffer stbJp = new StringBuffer();
    		for (String JpCommand : jpArgs) {
    			//getUnit()系を除外する
    			if (JpCommand.toLowerCase().indexOf("jp.getunit") < 0){
    				//スペースを削除
    				String chkCommand = JpCommand.replaceAll(" ", "");

        			//jp. コマンドを検索する
        	    	int iJpFirst = JpCommand.indexOf("jp.") + 3;
        	    	// If the last "." lies after the first "(" following "jp.", the last dot
        	    	// before that "(" is used, so in jp.a.b.set(1.5) the split happens before
        	    	// "set", not inside 1.5.
        	    	int iJpLast = JpCommand.lastIndexOf(".");
        	    	//括弧の位置を取得
        	    	int iJpFirstKakko = JpCommand.indexOf("(",iJpFirst);
        	    	if (iJpLast > iJpFirstKakko && iJpFirstKakko > 0) iJpLast =JpCommand.lastIndexOf(".",iJpFirstKakko);
        	    	// A "jp." right after a single quote or a slash, checked with spaces removed,
        	    	// is treated as text inside a string or path and left alone.
        	    	int iSinglechk = chkCommand.indexOf("'jp.");
        	    	int iSlashchk = chkCommand.indexOf("/jp.");
        			// iJpFirst is 2 when "jp." is absent. iJpLast >= iJpFirst needs a dot after
        			// "jp.", so jp.info('x') is not rewritten and runs as a direct call on this
        			// object.
        			if (iJpFirst >= 3 && iJpLast >= 0 && iJpLast >= iJpFirst && iSinglechk < 0 && iSlashchk < 0){

                		//Jp level get jpunit name
            	    	String jsJpCommand = "";
            	    	String afterWord = "";
                		// before runs through "jp.", unitPath is the part between "jp." and the
                		// method's dot, and methodWord starts at that dot, such as ".set(1,'x')".
                		String before = JpCommand.substring(0, iJpFirst);
                		String unitPath = JpCommand.substring(iJpFirst,iJpLast);
                		String methodWord = JpCommand.substring(iJpLast);
                		// Kept when methodWord has no "(": jp.a.b.c becomes
                		// jp.doJpCommand('jp.a.b','').c, since the whole methodWord becomes
                		// afterWord.
                		String arg = "''";
                		String commandPath = "jp." + unitPath;

            			//methodWord に含まれる引数のカンマと括弧を処理
                		//括弧の開始位置
                		int indexBefore = methodWord.indexOf("(");
                		//別のメソッドが開始するまで検索する
            			int indexAfter = methodWord.indexOf(")");
            			//閉じ括弧の位置が終了位置でない　ネストの可能性
            			int lastIndexAfter = methodWord.lastIndexOf(")");
            			// With one ")" or none, the call ends at the last one, which is -1 when
            			// there is none.
            			if (indexAfter != lastIndexAfter)
            			{
            				//別のメソッドが開始するかチェック
            				int intCurlyBracket = methodWord.indexOf("{",indexAfter);
            				if (intCurlyBracket < 0){
            					//ネストチェック
            					String afterA = methodWord.substring(0,indexBefore + 1);
            					String afterB = methodWord.substring(indexBefore + 1);
            					// With several ")" and no block, the call ends at the first ")"
            					// after "(" that is not inside single quotes and closes every "("
            					// before it, so an argument such as f(x) stays whole.
            					int indexEndMethod = this.getIndexEndMethod(afterB, 0);
            					// The offset is mapped back into methodWord; for ".set(f(x))" the
            					// search in "f(x))" returns 4, giving 5 + 4 = 9, the final ")".
            					indexAfter = afterA.length() + indexEndMethod;
            				}else{
            					// A "{" after the first ")" suggests an enclosing block; for "if
            					// (jp.a.b.get(x)) {" methodWord is ".get(x)) {", the last ")"
            					// before "{" is at 7 and the one before it at 6 ends the call,
            					// leaving ") {" as afterWord.
            					lastIndexAfter = methodWord.lastIndexOf(")", intCurlyBracket);
                				if (lastIndexAfter > 0){
                					lastIndexAfter = methodWord.lastIndexOf(")", lastIndexAfter -1);
                					indexAfter = lastIndexAfter;
                				}
            				}
                		}else indexAfter = lastIndexAfter;
                		// Text after the call end, such as ".length" or ") {", is appended
                		// unchanged after the rewritten call.
                		if (methodWord.length() > indexAfter + 1) afterWord = methodWord.substring(indexAfter + 1);

                		// 引数あり
                		if (indexBefore >= 0){
                    		// メソッドと引数が存在する
                    		if (indexAfter < 0) indexAfter = methodWord.length();
                    		// commandPath gains the method name, such as "jp.a.b.set".
                    		commandPath = commandPath + methodWord.substring(0,indexBefore);
                    		String tmparg = methodWord.substring(indexBefore + 1,indexAfter);
            				// Every comma splits, including commas inside quotes or nested calls.
            				String[] tmpArgs = tmparg.split(",");

                    		arg = "";
                    		int countArgs = 0;
                    		//JPコマンド、引数をJSコマンドに修正
                    		for (String param: tmpArgs) {
                      			// Each non-empty argument becomes a JavaScript expression joined
                      			// with + ',' +, so the engine builds one comma-separated string at
                      			// run time.
                      			param = param.trim();
                    			//引数に数値、ブーリアン型の文字列が存在し、"で囲まれている場合"で囲み直すロジック
                    			if (param.length() > 0){
                        			//追加引数
                        			if (countArgs > 0) arg += " + ','" + " + ";
                        			//メソッド内の''をすべて""に
                            		param = param.replaceAll("'", "\"");
                        			//引数の中にエスケープ文字¥が顕在していた場合２つに変更
                        			if (param.indexOf("\\") >= 0){
                        				// Doubling keeps each backslash through the JavaScript
                        				// string literal built here, so a\b becomes a\\b.
                        				param = cngBackSlash(param);
                        			}
                            		//文字列型の場合文字列型にする
                        			if (param.indexOf("\"") >= 0){
                        				int first = param.indexOf("\"");
                        				int last = param.lastIndexOf("\"");
                        				int paramLength = param.length(); // 引数の文字列長チェック
                        				// An argument wholly in quotes, like 'x' (now "x"),
                        				// becomes '"x"', a literal that keeps its double quotes.
                        				if(first == 0 && last + 1 == paramLength){
                        					// 最初と最後に文字列型が存在
                            				param = "'" + param + "'";
                        				}else{
                        					// 最初と最後に文字列型が存在しないのでエスケープ
                            				param = param.replaceAll("\"", "'");
                                    		// Quotes inside but not around the argument are turned
                                    		// back to single quotes and the expression's value is
                                    		// wrapped in double quotes at run time.
                                    		param = "'\"' + " + param + " + '\"' ";
                        				}
                        			}
                        			else
                        			{
                            			// Anything else, such as a variable v, becomes '"' + v +
                            			// '"', so v = 5 passes "5"; numbers and true/false pass
                            			// bare.
                            			if (isBoolean(param) || isNumber(param)){
                            				// 数値、ブーリアン値はそのまま
                            			}else{
                            				//数値でもブーリアン値でもない場合は文字列型に変更
                            				param = "'\"' + " + param + " + '\"'";
                            			}
                        			}
                        			arg += param;
                        			countArgs +=1;
                    			}
                    			// Logs every piece from the split, including empty ones that were
                    			// skipped.
                    			LogPrint.setLogPrint("param:" + param,"D");
                    		}
                    		// For an empty call such as jp.a.b.run(), commandPath becomes
                    		// "jp.a.b.run()" and the literal null tells doJpCommand to add no
                    		// argument list.
                    		if (arg.length() == 0){
                        		commandPath += "()";
                        		arg = "null";
                    		}
                		}

                		// before ends with "jp.", so the rewritten statement calls this object's
                		// doJpCommand through the "jp" binding. Example: jp.a.b.set(1,'x') becomes
                		// jp.doJpCommand('jp.a.b.set',1 + ',' + '"x"'), which the engine evaluates
                		// to the string 1,"x" before the call.
                		jsJpCommand = before + "doJpCommand(" + "'" +commandPath+ "'" + "," + arg + ")";
                		// methodWordが存在する場合追加
                		stbJp.append(jsJpCommand + afterWord);
                		LogPrint.setLogPrint("jsJpCommand:" + jsJpCommand,"D");
        			}else{
        				stbJp.append(JpCommand);
        			}
    			}else{
    				stbJp.append(JpCommand);
    			}
    			// Pieces are rejoined with ";" between them; the last piece gets one only if the
    			// original text ended with ";".
    			if (jpArgs.length == count){
    				//スクリプトの終端が ; の場合
    				if (str.length() == str.lastIndexOf(";") + 1){
        				stbJp.append(";");
    				}
    			}else{
    				stbJp.append(";");
    			}
    			count +=1;
    		}
    		str = stbJp.toString();
    	}
		return str;
	}

	/**
	 * 文字列の中で有効な区切り文字の位置を取得する.
	 */
	private int getIndexEndMethod(String checkWord, int ret){

		String sentence = ")";
		// Returns the first ")" at or after ret that has an even count of unescaped single quotes
		// before it, and as many "(" as ")" outside the quotes. Example: in 'a)b') the ")" at 2
		// has one quote before it and is skipped; the one at 5 has two and is returned. When no
		// ")" qualifies, the last one is returned.
		ret = checkWord.indexOf(sentence, ret);
		// Returns -1 when the text has no ")" at all.
		if (ret < 0) return checkWord.lastIndexOf(sentence);
		String before = checkWord.substring(0, ret);
		//シングルコーテーションがある場合、エスケープ文字を除外
		before = cngYenApostrophe(before);
		int count = this.count(before,"'");
		int check = count % 2;
		// Quoted spans are removed so parentheses inside strings do not affect the balance check.
		String code = before.replaceAll("'[^']*'", "");
		if (check == 0 && this.count(code,"(") == this.count(code,")")){
			return ret;
		}
		//再帰処理
		return getIndexEndMethod(checkWord, ret + 1);
}

	/**
	 * yen + アポストロフィを除外する [ \' ]
	 */
	private String cngYenApostrophe(String temp){
		// Removes each backslash-quote pair recursively, so a\'b becomes ab.
		String result = "";
		int index = temp.indexOf("\\'");
		if (index < 0) return temp;
		String before = temp.substring(0, index);
		String after = temp.substring(index + 2);
		result += before;
		result += cngYenApostrophe(after);
		return result;
	}

	/**
	 * boolean判定.
	 */
	private boolean isBoolean(String str) {
	    // Only the exact lowercase words match; "TRUE" is treated as text.
	    if ( "true".equals(str) || "false".equals(str) ) {
	        return true;
	    }
	    return false;
	}

	/**
	 * 数値判定.
	 */
	private boolean isNumber(String str) {
		try {
			// Anything Double parses counts as a number, including "1e3", "NaN" and "Infinity".
			new Double(str);
		} catch (NumberFormatException e) {
	        return false;
	    }
        return true;
	}


	/**
	 * Jpコマンド実行関数.
	 */
	public Object doJpCommand(String commandPath,String args){
		// Called from rewritten scripts with the string the engine built from the arguments; for
		// example ('jp.a.b.set', '1,"x"') runs "jp.a.b.set(1,'x');".
		LogPrint.setLogPrint("commandPath:" + commandPath,"D");
		LogPrint.setLogPrint("args\t\t:" + args,"D");
		Object ret = null;
		// A null path returns null without running anything.
		if (commandPath == null) return ret;
		String jpCommand = commandPath;
		// Null or empty args append no argument list, so ('jp.a.b.run()', null) runs
		// "jp.a.b.run();" and ('jp.a.b', '') runs "jp.a.b;".
		if (args != null && args.length() > 0){
			// Double quotes become single quotes before the command text is built; the split and
			// comma join that follow rebuild the same list.
			args = args.replaceAll("\"", "'");
			String[] tmpArgs = args.split(",");
			int intArgCount = 0;
			jpCommand += "(";
			for (String tmpPara: tmpArgs) {
				if (intArgCount > 0) jpCommand += ",";
				jpCommand += tmpPara;
				intArgCount+=1;
			}
			jpCommand += ")";
		}
		jpCommand += ";";
		LogPrint.setLogPrint("jpConnamd\t\t:" + jpCommand,"D");
		ret = JpDetailBean.JpCommandRunning(jpCommand);
		return ret;
	}

	/**
	 * バックスラッシュを二重化する.
	 */
	private String cngBackSlash(String temp){
		String result = "";
		// Doubles every backslash recursively, so a\b becomes a\\b.
		int index = temp.indexOf("\\");
		if (index < 0) return temp;
		String before = temp.substring(0, index);
		String after = temp.substring(index + 1);
		result += before;
		result += "\\\\";
		result += cngBackSlash(after);
		return result;
	}

	/**
	 * invokeFunction method.
	 */
	public Object invokeFunction(String function, Object... args) throws Exception {
	    // Calls a top-level function defined by an earlier eval; errors from the engine propagate
	    // to the caller.
	    Invocable invocable = (Invocable) engine;
	    return invocable.invokeFunction(function, args);
	}

	/**
	 * load method.
	 */
	public boolean load(String path) throws Exception {
		File file = new File(path);
		// The name must contain a "." after its first character, so "x.js" is accepted but ".js"
		// and "script" are not.
		if (file.isFile() && file.getName().indexOf(".") > 0){
			String strJavaScript = JsuFactory.readScript(file);

			// jp.コマンドを変換
			strJavaScript = this.changeJpCommandLine(strJavaScript);

			// Evaluation errors propagate; false is returned only for a path that fails the file
			// check.
			return this.eval(strJavaScript);
		}else{
			LogPrint.setLogPrint("ファイルが存在しません。[" + path + "]","E");
		}
		return false;
	}

	/**
	 * eval method.
	 */
	public boolean eval(String script) throws ScriptException {
		boolean blnRet = false;
        // If eval throws, the function records and lastEvalScript keep their earlier values.
        engine.eval(script);
	    // function内最終key項目が実態
	    // key項目名:function(){}
        lstFunc = this.getFunctionList(script);
        blnRet = true;
		this.lastEvalScript = script;
		return blnRet;
	}

	/**
	 * isFunction
	 */
	public boolean isFunction(String func) {
		// Only names recorded by getFunctionList are known here, not functions defined by other
		// means.
		if (this.hashFunc.get(func) != null){
			return true;
		}
		return false;
	}

	/**
	 * 関数のリストを抽出する getFunctionList method.
	 */
	private List<String> getFunctionList(String strScript) {
		// Works on the same list object as lstFunc, so entries from earlier evals accumulate.
		List<String> lstFunction = lstFunc;
		int inFunctionLevel = 0;

	    // functionkey名を抽出
	    // function文字列を所得
	    String[] argsFunction = strScript.split("function");
	    if (argsFunction.length > 1){
	      // function()が一つもない場合は無視
	      for (int intFunction = 1 ; intFunction < argsFunction.length ; intFunction++){

	    	  // functionの中身と次のfunctionまで文字列で取得された文字を取得し、function名を取得
	    	  // )の位置を取得して前の文字をkey項目名
	    	  boolean listTarget = true;

	    	  String strTarget = argsFunction[intFunction];
	    	  String strFunctionName = "";
	    	  if (strTarget.length() > 0){
	    		  if (strTarget.indexOf(")") > 0){
				    if (strTarget.length() >= strTarget.indexOf(")") + 1){
					   // The signature is the chunk up to and including its first ")", so " foo(a,
					   // b) {...}" yields "foo(a, b)".
					   strFunctionName = strTarget.substring(0, strTarget.indexOf(")") + 1).trim();
					   // Functionの閉じ括弧 } がfunctionが分割された前の塊にあった場合検索対象外にする
					   String beforeWord = argsFunction[intFunction - 1];
					   int leftBrace = beforeWord.indexOf("{");
					   int rightBrace = beforeWord.indexOf("}");
					   // Skips the chunk when the previous chunk has a "{" before any "}", or a
					   // "{" and no "}".
					   if (leftBrace > rightBrace){
						   listTarget = false;
					   }
					   // Running brace depth over the preceding chunks; a non-zero depth means a
					   // nested function, which is not recorded.
					   inFunctionLevel = inFunctionLevel + (count(beforeWord, "{") - count(beforeWord, "}"));
					   if (inFunctionLevel != 0){
						   listTarget = false;
					   }

					   if (listTarget){

						   String strChkName = "";
						   // 引数を除いた第一パラメータのFunction名の取出し
						   int indexOfKakko = strTarget.indexOf("(");
						   if (indexOfKakko >= 0){
							   strChkName = strTarget.substring(0, strTarget.indexOf("(")).trim();
						   }


						   String checkFunction = this.hashFunc.get(strChkName);
						   // A redefined name replaces its earlier list entry instead of being
						   // added twice.
						   if (checkFunction != null){
							   //同じ関数名が存在する場合 上書きする
							   lstFunction.remove(checkFunction);
							   this.hashFunc.remove(checkFunction);
						   }

						   // 無名関数処理 指定項目 = function(...)
						   if (strFunctionName.indexOf("(") == 0){

							   int noNameFuncEqual = beforeWord.lastIndexOf("=");
							   int noNameFuncSemicolon = beforeWord.lastIndexOf(";");
							   int noNameFuncRightBrace = beforeWord.lastIndexOf("}");
							   int noNameFuncDot =beforeWord.lastIndexOf(".");
							   // For "var onLoad = function(x){", the last "=" must come after the
							   // last ";", the last "}" and any "."; a dotted target such as obj.f
							   // = function() fails the dot check.
							   if (noNameFuncEqual > 0 && noNameFuncEqual > noNameFuncSemicolon){
								   //最終のイコールの位置がある特定位置よりあとだった
								   if (noNameFuncEqual > noNameFuncRightBrace && noNameFuncRightBrace >= noNameFuncDot){
									   String targetMumei = beforeWord.substring(0, noNameFuncEqual);
									   // 格納対象をスペースで分割して、末尾が存在場合のみ処理
									   String[] targetMumeis = targetMumei.split(" ");
									   if (targetMumeis.length > 0){
										   // The last space-separated token before "=", such as
										   // "onLoad", is recorded with the signature as
										   // "onLoad(x)".
										   String funcName = targetMumeis[targetMumeis.length - 1];
											   checkFunction = this.hashFunc.get(funcName);
											   if (checkFunction != null){
												   //同じ関数名が存在する場合 上書きする
												   lstFunction.remove(checkFunction);
												   this.hashFunc.remove(checkFunction);
											   }

										   // マップに設定
										   this.hashFunc.put(funcName, funcName + strFunctionName);
										   // 抽出先に格納
										   lstFunction.add(funcName + strFunctionName);
									   }

								   }

							   }
						   }else{
							   this.hashFunc.put(strChkName, strFunctionName);
							   lstFunction.add(strFunctionName);
						   }
					   }
				   }
	    		  }

	    	  }
	      }
	    }
	    return lstFunction;
	}

	protected List<String> getFunctionList() {
		return this.lstFunc;
	}

	/***
	 * 対象文字列内に含まれる指定文字数
	 */
	  private int count(String target,String item){
		  // Counts non-overlapping occurrences from the length lost by removing them; count("{{}",
		  // "{") is (3 - 1) / 1 = 2.
		  if (target.indexOf(item) < 0) return 0;
		  int targetSize = target.length();
		  int replacedSize = target.replace(item, "").length();
		  return (targetSize - replacedSize) / item.length();
	  }

	  public UnitBaseImpl getunit(String strUnitPath){
		return this.getUnit(strUnitPath);
	}

	public UnitBaseImpl getUnit(String strUnitPath) {
		if (strUnitPath != null){
			// A path without "jp." anywhere gets the prefix, so "a.b" becomes "jp.a.b"; null is
			// passed through as is.
			if (strUnitPath.indexOf("jp.") < 0) strUnitPath = "jp." + strUnitPath;
		}
		return this.system.getUnit(strUnitPath);
	}

	/**
	 * javaScriptEngine Method invoke.
	 */
	public Object invoke(Object[] tmpArg) throws Exception {
		// The function name comes from the unit detail key "InvokeFunction", and each element of
		// tmpArg becomes a separate script argument.
		if (get("InvokeFunction") != null){
			return this.invokeFunction((String)get("InvokeFunction"), tmpArg);
		}else{
			return null;
		}
	}

	/**
	 * システム終了コマンドを実行する.
	 */
	public void exit() {
		// Sends a fixed command that sets SystemExit in the common data.
		JpDetailBean.JpCommandRunning("jp.brisarex.setString('SystemExit','common');");
	}

	/**
	 * Log print (info).
	 */
	public void info(String msg) {
		LogPrint.setLogPrint(msg,"I");
	}

	/**
	 * Log print (warn).
	 */
	public void warn(String msg) {
		LogPrint.setLogPrint(msg,"W");
	}

	/**
	 * Log print (error).
	 */
	public void err(String msg) {
		LogPrint.setLogPrint(msg,"E");
	}

	/**
	 * Log print (fatal).
	 */
	public void fatal(String msg) {
		LogPrint.setLogPrint(msg,"F");
	}

	/**
	 * Get Date
	 */
	public String getDate(){
		return jplink.getNowDate();
	}


	/**
	 * Get Date
	 */
	public String getdate(){
		return this.getDate();
	}

	/**
	 * Get Time
	 */
	public String getTime(){
		return jplink.getNowTime();
	}

	/**
	 * Get Time
	 */
	public String gettime(){
		return this.getTime();
	}

	public Object get(String key){
		return this.getUnitDetail().get(key);
	}

	public Object getElementById(String key){
		return this.get(key);
	}

	public void set(String key,Object data){
		this.getUnitDetail().set(key, data);
	}

	public void setElementById(String key,Object data){
		this.getUnitDetail().set(key, data);
	}


	/**
	 * JavaScript からファイル一覧を取得する  jp.listFiles(strpath)
	 */
	public JFile[] listFiles(String path){
	    // A null or empty path lists the current directory.
	    if (path == null || path.equals("")){
	    	path = ".";
	    }

	    File dir = new File(path);

	    return listFiles(dir);
	}

	/**
	 * JavaScript からファイル一覧を取得する補助メソッド
	 */
	public static JFile[] listFiles(File dir) {
	    // A directory yields its children, a file yields a one-element array, and a missing path
	    // yields null.
	    if (dir.isDirectory()) {
	        File[] children = dir.listFiles();
	        return convertJFiles(children);
	    } else if (dir.isFile()) {
	        File[] singleFile = new File[1];
	        singleFile[0] = dir;
	        return convertJFiles(singleFile);
	    }

	    return null;
	}

	/**
	 * JavaScript からファイル一覧を取得する補助メソッド
	 */
	private static JFile[] convertJFiles(File[] files){
	    // File.listFiles returns null on an I/O error, and that null is passed on.
	    if(files == null) return null;
	    JFile[] jfiles = new JFile[files.length];
	    int count = 0;
	    for(File file: files){
	        jfiles[count] = new JFile(file);
	        count++;
	    }
	    return jfiles;
	}

	/**
	 * 文字列の前後の空白を削除する.
	 */
	public String trim(String str) {
		return str.trim();
	}

	/**
	 * 標準出力に出力する.
	 */
	public void write(String str) {
		System.out.println(str);
	}

	/**
	 * 配列 getArray method. 常に空の配列を返す.
	 */
	public String[] getArray(String[] str) {
		return new String[]{};
	}

}
