package lbht.signature.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 根据附件地址获取文件流
     *
     * @param url 附件地址
     * @return 文件流
     */
    public static InputStream getInputStreamByUrl(String url) throws IOException {
        return new URL(url).openStream();
    }
}
