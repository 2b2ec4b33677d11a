/*
 * Saves, loads and deletes PNG images in named folders under the app's root directory; callers
 * pass file names without the extension, and .png is added here. Saving first checks free space
 * and refuses when 4 MB or less is available. Deletes run on a new background thread and return at
 * once. The remaining helpers make a grayscale copy of a bitmap, take a file name from an image
 * URL, and size a bitmap to fit a maximum width while keeping its aspect ratio.
 */
package jp.talsafen.famimawifi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.talsafen.famimawifi.FMApp;

public class ImageUtil {

    private static final String TAG = "ImageUtil";
    /**
     * Compared against free space in whole megabytes; saving needs strictly more than this.
     */
    private static double minFreeBlock_M = 4; // 保存に必要な最小空き容量（MB）


	/**
	 * 指定したディレクトリに、新規ファイルを追加する
	 * @param bitmap　ビットマップ
	 * @param dirName　保存先のディレクトリの名前
	 * @param fileName　保存するときのファイルの名前
	 * @param isOverwrite　同じファイル名のファイルが存在しているときは、上書きすることはどうか
	 * @return　true：　保存成功、　false：　保存失敗
	 * @throws IOException　ファイルの書き出しエラー
	 */
	public static boolean saveImageToLocal(Bitmap bitmap, String dirName, String fileName, boolean isOverwrite) throws IOException {
        boolean isSaveSuccess = true;

		File path = new File(FMApp.rootDir, dirName);
		// mkdir creates only the last folder, so the root directory must already exist.
		if(!path.exists()) path.mkdir();

        StatFs sf = new StatFs(path.getPath());
        // The integer math truncates at each step before the result becomes a double. For example,
        // 2500 blocks of 4096 bytes give 2500/1024 = 2, times 4096 = 8192, divided by 1024 = 8 MB,
        // which passes the check.
        double freeM = sf.getAvailableBlocks() / 1024 * sf.getBlockSize() / 1024; // (MB単位の空き容量）
        if(freeM > minFreeBlock_M) {
            File file = new File(path, fileName + ".png");
            // A new file is always written; an existing one is rewritten only when isOverwrite is
            // true, and otherwise it is left as is while the method still returns true.
            if (!file.exists()) {
                file.createNewFile();
                //画像が存在しなければ、直接保存するようにする
                isOverwrite = true;
            }
            // 上書き可能な場合だけ、内容更新する
            if (isOverwrite) {
                FileOutputStream fileOutput = new FileOutputStream(file);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutput);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                fileOutput.close();
            }
        }
        else {
            isSaveSuccess = false;
        }

        return isSaveSuccess;
	}

	/**
	 * ディレクトリ内にある指定したファイルの名前があれば、そのファイルのビットマップを取得する
	 * @param dirName　ディレクトリの名前
	 * @param fileName　ファイルの名前（拡張子は不要）
	 * @return　ビットマップ（ファイルがなければ、null）
	 */
	public static Bitmap getLocalImage(String dirName, String fileName) {
		// Null is returned when the folder or file is missing, when decoding fails, or when
		// reading throws; errors are only printed.
		Bitmap bitmap = null;

		File path = new File(FMApp.rootDir, dirName);
		if(path.exists()) {
			File file = new File(path, fileName + ".png");
			if(file.exists()) {
				try {
					FileInputStream fileInput = new FileInputStream(file);
					BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
					bitmap = BitmapFactory.decodeStream(bufferedInput);
					bufferedInput.close();
					fileInput.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

    /**
     * 指定したディレクトリの指定したファイルを削除する
     * @param context
     * @param dirName　ディレクトリの名前
     * @param imgNames　ファイルの名前リスト（拡張子は不要）
     */
    public static void deleteImages(Context context, final String dirName, final List<String> imgNames){
        // The deletion runs on a new thread, so files may still exist right after this returns.
        // The list is read from that thread, so callers should not change it afterwards, and
        // missing files are skipped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File path = new File(FMApp.rootDir, dirName);
                if(!path.exists()) return;

                for(String name : imgNames) {
                    File file = new File(path, name + ".png");
                    if(file.exists()) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * ビットマップをグレースケールへ変更
     */
    public static Bitmap bitmap2Gray(Bitmap src)
    {
        int width = src.getWidth();
        int height = src.getHeight();
        // The copy has the source's size in RGB_565, which has no alpha. A color matrix with
        // saturation 0 removes all color as the source is drawn onto it.
        Bitmap bitmap= Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        canvas.drawBitmap(src, 0, 0, paint);
        return bitmap;
    }

    /**
     * 指定したディレクトリにあるファイルを全部削除する
     * @param dirName
     */
    public static void deleteAll(Context context, final String dirName){
        new Thread(new Runnable() {
            @Override
            public void run() {
                File path = new File(FMApp.rootDir, dirName);
                if(path.exists()) {
                    // File.delete does not remove a non-empty folder, so a subfolder left inside
                    // also keeps the folder itself from being deleted.
                    for(File file : path.listFiles()) {
                        file.delete();
                    }
                    path.delete();
                }
            }
        }).start();
	}

    /**
     * 画像のURLからファイルの名前を取得
     * @param imageUrl
     */
    public static String getImageNameFromUrl(String imageUrl) {
        Log.i(TAG,"キャンペーンの画像URL： "+imageUrl);
        //パスをスプリットし、拡張子を除く（拡張子がなければそのまま）
        String[] pathNames = imageUrl.split("\\/");
        String fileName = pathNames[pathNames.length - 1];
        int dot = fileName.lastIndexOf(".");
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * 設定上でイメージのWidthとHeightを取得
     * @param bitmap
     * @param maxW
     */
    public static int calculateWidth(Bitmap bitmap, int maxW) {
        // Returns the smaller of maxW and the bitmap width, so a small image is never scaled up.
        if(maxW >= bitmap.getWidth()) {
            return bitmap.getWidth();
        }
        return maxW;
    }

    public static int calculateHeight(Bitmap bitmap, int maxW) {
        if(maxW < bitmap.getWidth()) {
            // Scales the height by the same ratio as the width: an 800x600 bitmap with maxW 400
            // gives 600*400/800 = 300, and integer division rounds down.
            return bitmap.getHeight() * maxW / bitmap.getWidth();
        }else  {
            return bitmap.getHeight();
        }
    }
}
