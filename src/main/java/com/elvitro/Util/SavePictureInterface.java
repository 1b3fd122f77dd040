/*
 * Callback that receives a result string once a picture has been saved.
 */
package com.elvitro.Util;

public interface SavePictureInterface {
    //保存图片成功触发接口
    void onSaved(String result);
}
