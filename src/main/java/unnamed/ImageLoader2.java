package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 图片加载接口。
 */
public interface ImageLoader2 {
    /**
     * 加载横向的图片序列。
     *
     * @param fileName 图片资源名
     * @param count    图片帧数
     * @param setting  图片加载设置
     * @return 图片数组
     */
    Image[] loadImageRow(String fileName, int count, int setting);

    /**
     * 加载图片并切分成网格。
     *
     * @param fileName     图片资源名
     * @param xSplit       横向切分数
     * @param ySplit       纵向切分数
     * @param width        单块宽度
     * @param height       单块高度
     * @param startIndex   起始索引
     * @param count        图片块数
     * @return 图片数组
     */
    Image[] loadImageSheet(String fileName, int xSplit, int ySplit, int width, int height, int startIndex, int count);
}
