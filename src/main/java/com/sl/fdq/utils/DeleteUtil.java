/*
 * Deletes the file at the given path only if it exists and is a regular file; directories and
 * missing paths are left in place, and the case taken is logged.
 */
package com.sl.fdq.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class DeleteUtil {
    public static void deleteFile(Context context, String path) {
        File file = new File(path);
        if (file.exists()) { // 判断文件是否存在
            if (file.isFile()) { // 判断是否是文件
                file.delete(); // 删除文件
                Log.e("isEmpty", "删了");
            } else {
                Log.e("isEmpty", "不是文件");
            }
        } else {
            Log.e("isEmpty", "不存在");
        }
    }
}
