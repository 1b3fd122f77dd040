package com.elvitro.musicplayer.bean;

parcelable SongItemBean;
