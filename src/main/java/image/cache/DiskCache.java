package image.cache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 磁盘缓存接口
 *
 * <p>定义磁盘缓存的基本操作，包括：
 * <ul>
 *   <li>存储Bitmap</li>
 *   <li>存储输入流</li>
 *   <li>获取缓存文件</li>
 *   <li>删除和清空缓存</li>
 *   <li>获取缓存目录</li>
 * </ul>
 *
 * @see IoUtils
 */
public interface DiskCache {

    /**
     * 读取缓存文件
     *
     * @param key 缓存键
     * @return 缓存文件
     */
    File get(String key);

    /**
     * 使用输入流写入缓存
     *
     * @param key 缓存键
     * @param inputStream 输入流
     * @param callback 写入回调
     * @return 是否写入成功
     */
    boolean putStream(String key, InputStream inputStream, IoUtils.CopyListener callback) throws IOException;

    /**
     * 写入 Bitmap 到缓存
     *
     * @param key 缓存键
     * @param bitmap 要写入的 Bitmap
     * @return 是否写入成功
     */
    boolean putBitmap(String key, Bitmap bitmap) throws IOException;

    /**
     * 删除缓存条目
     *
     * @param key 缓存键
     * @return 是否删除成功
     */
    boolean remove(String key);

    /**
     * 清理磁盘缓存
     */
    void clear();

    /**
     * 获取缓存根目录
     *
     * @return 缓存根目录
     */
    File getCacheDir();

    /**
     * 关闭缓存
     */
    void close();
}
