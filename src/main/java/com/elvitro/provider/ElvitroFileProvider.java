package com.elvitro.provider;

import androidx.core.content.FileProvider;

/**
 * 此类继承 {@link FileProvider}, 暂时不做任何改变
 *
 */
public class ElvitroFileProvider extends FileProvider {



}
