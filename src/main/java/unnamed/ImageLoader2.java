package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 图片加载接口。
 */
public interface ImageLoader2 {
    /**
     * 加载横向的图片序列。
     *
     * @param path       动画资源名
     * @param sheetIndex 图片组索引
     * @param count      图片块数
     * @return 图片数组
     */
    Image[] loadImageRow(String path, int sheetIndex, int count);

    /**
     * 加载图片并切分成网格。
     *
     * @param path         动画资源名
     * @param sheetIndex   图片组索引
     * @param x            截取区域 x 坐标
     * @param y            截取区域 y 坐标
     * @param width        单块宽度
     * @param height       单块高度
     * @param count        图片块数
     * @return 图片数组
     */
    Image[] loadImageSheet(String path, int sheetIndex, int x, int y, int width, int height, int count);
}
