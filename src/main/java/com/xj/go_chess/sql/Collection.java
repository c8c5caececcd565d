/*
 * Stores one favourite as a LitePal row through LitePalSupport: the material id, name, image and
 * time are written through setters and read back through getters, while direction has only a
 * getter and so is only ever read from stored rows.
 */
package com.xj.go_chess.sql;

import org.litepal.crud.LitePalSupport;

/**
 * 收藏记录(LitePal 表), ids 为素材 id
 */
public class Collection extends LitePalSupport {
    private String ids;
    private String name;
    private String img;
    private String time;
    private String direction;

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDirection() {
        return direction;
    }
}
