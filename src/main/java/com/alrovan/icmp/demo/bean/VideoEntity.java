/*
 * Mutable record for one video file, with public fields and no accessors or checks.
 */
package com.alrovan.icmp.demo.bean;

public class VideoEntity {
    public String filePath;         // 视频路径
    public String title;            // 视频名
    public int size;                // 视频大小
    public int duration;            // 视频时长
    public int ID;                  // 视频ID
}
