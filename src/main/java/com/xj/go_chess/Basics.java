package com.xj.go_chess;

/**
 * Both activities call these in declared order in onCreate. Later steps use the views that
 * initView looks up.
 */
public interface Basics {

    //初始化控件
    void initView();

    //调整界面
    void AdjustmentUI();

    //注册点击事件
    void setClick();

    //请求数据
    void requestData();

}
