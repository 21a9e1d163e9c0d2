/*
 * Filesystem helpers over java.io.File that create a directory (replacing a same-named file),
 * delete, rename and copy, each reporting success as a boolean instead of throwing. The copy
 * routine streams bytes from the source to the destination and logs each failure through LogPrint
 * at level "E". The String overloads of rm and mv check that the path exists before delegating to
 * the File overloads.
 */
package jp.brisarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

  /**
   * ディレクトリを生成します。 同名のファイルがある場合は削除してから生成します。
   */
  public static boolean md(String strDir) {
    boolean ret = false;
    File dir = new File(strDir);

    // A plain file at this path is deleted first, because mkdirs cannot create a directory where a
    // file already sits; if that delete fails, false is returned and no directory is attempted.
    if (dir.isFile()) {
      // ファイルがあるので、削除
      ret = Util.rm(dir);
      if (!ret) {
        return ret;
      }
    }

    if (!dir.isDirectory()) {
      ret = dir.mkdirs();
    } else {
      ret = true;// 存在する場合も正常終了とする。
    }

    return ret;
  }

  /**
   * ディレクトリを生成します。 実行時例外はスタックトレースを出力して無視します。
   */
  public static void mkdir(String strDir) {
    try {
      // The boolean from md is discarded, so the only sign of failure a caller sees is a printed
      // stack trace for a runtime exception.
      Util.md(strDir);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  /**
   * ファイル、もしくフォルダーを削除します。
   */
  public static boolean rm(String strFileName) {
    boolean ret = false;
    File file = new File(strFileName);

    if (file.isFile() || file.isDirectory()) { // ファイルが存在
      ret = Util.rm(file);
    }
    return ret;
  }

  public static boolean mv(String strOld, String strNew) {
    boolean ret = false;
    File file = new File(strOld);

    // When the source path does not exist, renameTo is never called and false is returned.
    if (file.isFile() || file.isDirectory()) { // ファイルが存在
      File fNew = new File(strNew);
      ret = Util.mv(file, fNew);
    }
    return ret;
  }

  /**
   * ファイルを移動します。
   */
  public static boolean mv(File old, File newFile) {
    return old.renameTo(newFile);
  }

  /**
   * ファイルを削除します。
   */
  public static boolean rm(File file) {
    return file.delete();
  }

  /**
   * ファイルをコピーします。
   */
  public static boolean cp(String strFileA, String strFileB) {
    // 戻り値
    boolean ret = false;

    // 変数
    byte buff[] = new byte[1024];
    boolean cont = true;
    FileOutputStream outfile = null;
    FileInputStream infile = null;

    //該当ファイルが存在するかしないか
    try {
      infile = new FileInputStream(strFileA);
    } catch (FileNotFoundException e) {
      LogPrint.setLogPrint("入力ファイルがありません", "E");
      return false;
    }
    // 存在する場合
    try {
      outfile = new FileOutputStream(strFileB);
    } catch (FileNotFoundException e) {
      LogPrint.setLogPrint("出力ファイルがありません", "E");
      try {
        infile.close();
      } catch (IOException ignored) {
      }
      return false;
    }

    // 書き込み（終端で read が -1 を返すとループを抜ける。読み書きのエラーでは cont が false となり、失敗を返す）
    while (cont) {
      try {
        int n = infile.read(buff);
        // A negative count marks end of input; only the n bytes actually read are written, so a
        // short final read copies exactly the remaining bytes.
        if (n < 0) break;
        outfile.write(buff, 0, n);
      } catch (Exception e) {
        cont = false;
      }
    }

    // クローズ
    try {
      infile.close();
      outfile.close();
      // Success requires that the loop ended at end of input and that both closes succeeded; a
      // close failure is logged and leaves the result false.
      ret = cont;
    } catch (IOException e) {
      LogPrint.setLogPrint("ファイルのエラーです", "E");
    }

    return ret;
    // コピー終了
  }

}
