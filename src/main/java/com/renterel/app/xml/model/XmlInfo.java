package com.renterel.app.xml.model;

/**
 * <p>
 *     XML模板的命名规范类
 * </p>
 */
public class XmlInfo {

    /**
     * XML模板的命名规范
     */
    public static final String ROOT_NAME = "TJExpressionTemplate";

    /**
     * 背景图层的命名规范
     */
    public static final class Backgroud{
        /**
         * 节点名称
         */
        public static final String ELEMENT_NAME = "TJBackgroundLayer";
        /**
         * 文件名
         */
        public static final String TITLE = "title";
        /**
         * 角度
         */
        public static final String ANGLE = "angle";
        /**
         * 中心点横坐标
         */
        public static final String CENTER_X = "centerX";
        /**
         * 中心点纵坐标
         */
        public static final String CENTER_Y = "centerY";
        /**
         * 缩放比例
         */
        public static final String SCALE = "scale";
        /**
         * 宽度
         */
        public static final String WIDTH = "width";
        /**
         * 高度
         */
        public static final String HEIGHT = "height";
        /**
         * 图片类型
         */
        public static final String IMAGE_TYPE = "imageType";


    }

    /**
     * 已自动抠图图层的命名规范
     */
    public static final class Face{
        /**
         * 节点名称
         */
        public static final String ELEMENT_NAME = "TJFaceLayer";
        /**
         * 文件名
         */
        public static final String TITLE = "title";
        /**
         * 角度
         */
        public static final String ANGLE = "angle";
        /**
         * 该图层属于第几张脸
         */
        public static final String FACE_NUM = "faceNumber";
        /**
         * 是否已对该图层进行抠图
         */
        public static final String IMAGE_TYPE = "imageType";
        /**
         * 缩放比例
         */
        public static final String SCALE = "scale";
        /**
         * 脸的X坐标
         */
        public static final String LOCATION_X = "locationX";
        /**
         * 脸的Y坐标
         */
        public static final String LOCATION_Y = "locationY";
        /**
         * 脸部宽度
         */
        public static final String FACE_WIDTH = "faceWidth";

    }

    /**
     * 素材图层的命名规范
     */
    public static final class Material{
        /**
         * 节点名称
         */
        public static final String ELEMENT_NAME = "TJMaterialLayer";
        /**
         * 文件名
         */
        public static final String TITLE = "title";
        /**
         * 角度
         */
        public static final String ANGLE = "angle";
        /**
         * 该图层属于第几张脸
         */
        public static final String FACE_NUM = "faceNumber";
        /**
         * 是否已对该图层进行抠图
         */
        public static final String IMAGE_TYPE = "imageType";
        /**
         * 缩放比例
         */
        public static final String SCALE = "scale";
        /**
         * 素材的X坐标
         */
        public static final String LOCATION_X = "locationX";
        /**
         * 素材的Y坐标
         */
        public static final String LOCATION_Y = "locationY";
        /**
         * 素材的宽度
         */
        public static final String WIDTH = "width";
        /**
         * 素材的高度
         */
        public static final String HEIGHT = "height";
        /**
         * 该素材依赖于哪个图层
         */
        public static final String REFERENCE = "referenceObject";

    }

    /**
     * 模板的基本属性命名规范
     */
    public static final class TJFace{
        /**
         * 版本号
         */
        public static final String VERSION = "TJVersion";
        /**
         * 模板宽度
         */
        public static final String WIDTH = "width";
        /**
         * 模板高度
         */
        public static final String HEIGHT = "height";
        /**
         * 是否透明
         */
        public static final String TRANSPARENCY = "transparency";
        /**
         * 色值
         */
        public static final String COLOR = "color";
        /**
         * 帧间隔时间
         */
        public static final String FRAME_TIME = "step";
        /**
         * 总帧数
         */
        public static final String FRAME_NUM = "frameNum";
        /**
         * 当前编辑帧
         */
        public static final String EDIT_FRAME = "editFrame";
        /**
         * 脸的数量
         */
        public static final String FACE_COUNT = "faceCount";
    }

    /**
     * 一个帧的命名规范
     */
    public static final class TJFrame{
        /**
         * 节点名称
         */
        public static final String NODE_NAME = "TJFrame";
        /**
         * 帧号(其标签属性值，如下<例>)：
         * <例>TJFrame frameNum="1"</例>
         */
        public static final String FRAME_NUM = "frameNum";
    }
}
