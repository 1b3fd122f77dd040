/*
 * Song record that is written to and rebuilt from an Android Parcel, so it can be passed across
 * process boundaries such as the binder calls to the service.
 */
package com.elvitro.musicplayer.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SongItemBean implements Parcelable {

    public int created_at;
    public int click_count;
    public int sort;
    public int duration;
    public String title;
    public int id;
    public String cover;
    public int list_type;
    public String url;
    public String artist;
    public boolean online;
    public int updated_at;
    public String[] songs;

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Moving one field on
     * either side shifts every field after it. The boolean travels as a byte, and any nonzero
     * value reads back as true.
     */
    protected SongItemBean(Parcel in) {
        sort = in.readInt();
        artist = in.readString();
        url = in.readString();
        created_at = in.readInt();
        title = in.readString();
        cover = in.readString();
        updated_at = in.readInt();
        online = in.readByte() != 0;
        list_type = in.readInt();
        click_count = in.readInt();
        duration = in.readInt();
        id = in.readInt();
        songs = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sort);
        dest.writeString(artist);
        dest.writeString(url);
        dest.writeInt(created_at);
        dest.writeString(title);
        dest.writeString(cover);
        dest.writeInt(updated_at);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeInt(list_type);
        dest.writeInt(click_count);
        dest.writeInt(duration);
        dest.writeInt(id);
        dest.writeStringArray(songs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable mechanism requires this static CREATOR. It rebuilds single items through the
     * protected constructor, and newArray allocates typed arrays for lists of them.
     */
    public static final Creator<SongItemBean> CREATOR = new Creator<SongItemBean>() {
        @Override
        public SongItemBean createFromParcel(Parcel in) {
            return new SongItemBean(in);
        }

        @Override
        public SongItemBean[] newArray(int size) {
            return new SongItemBean[size];
        }
    };
}
