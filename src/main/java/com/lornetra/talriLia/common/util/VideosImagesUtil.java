/*
 * Downloads JSON from a URL through RemoteUtil.readUrl and turns it into lists of Video or Image
 * model objects. Each public getter reads the whole response, then hands it to a private parser
 * that expects a top-level object holding a "videos" or "images" array and maps each element's
 * keys onto setters. Errors in the top-level shape propagate to the caller, while errors while
 * walking the array are printed and the items parsed so far are returned.
 */
package com.lornetra.talriLia.common.util;

import com.lornetra.talriLia.model.Image;
import com.lornetra.talriLia.model.Video;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosImagesUtil {

    // get videos
    public ArrayList<Video> getVideos(String url) throws Exception {

        ArrayList<Video> videos = new ArrayList<Video>();
        // Download and parse errors both propagate to the caller; an empty "videos" array gives an
        // empty list.
        String jsonString = RemoteUtil.readUrl(url);
        videos = parseVideos(jsonString);

        return videos;
    }

    // get images
    public ArrayList<Image> getImages(String url) throws Exception {

        ArrayList<Image> images = new ArrayList<Image>();
        // Same flow as getVideos, reading the "images" key instead.
        String jsonString = RemoteUtil.readUrl(url);
        images = parseImages(jsonString);

        return images;
    }

    // convert json string to video array
    private ArrayList<Video> parseVideos(String jsonString) throws JSONException {
        ArrayList<Video> jVideos = new ArrayList<Video>();

        // These two calls sit outside the try, so a body that is not a JSON object or lacks a
        // "videos" array throws JSONException to the caller.
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray jsonArray = jsonObject.getJSONArray("videos");
        try {
            // The locals are reassigned on every pass, so no value carries over from one element
            // to the next.
            String title =  "";
            String url = "";
            String thumbNailUrl = "";
            String description = "";
            String time = "";
            String videoUrl = "";
            int id = 0;

            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws for a non-object element; the catch below then ends the
                // loop and keeps the videos added before it.
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                Video video = new Video();

                // A missing id becomes 0, and each missing string key is set as null.
                id = jsonObj.optInt("id", 0);
                video.setId(id);

                title = jsonObj.optString("title", null);
                video.setTitle(title);

                url = jsonObj.optString("url", null);
                video.setUrl(url);

                thumbNailUrl = jsonObj.optString("thumbnail_url", null);
                video.setThumbnailUrl(thumbNailUrl);

                description = jsonObj.optString("description", null);
                video.setDescription(description);

                time = jsonObj.optString("time", null);
                video.setTime(time);

                videoUrl = jsonObj.optString("3gp_video_url", null);
                video.set3gpVideoUrl(videoUrl);

                jVideos.add(video);
            }
        } catch (Exception e) {
        	// Any failure inside the loop is printed, and the partial list is returned.
        	e.printStackTrace();
        }

        return jVideos;
    }

    // convert json string to image array
    private ArrayList<Image> parseImages(String jsonString) throws JSONException {
        ArrayList<Image> jImages = new ArrayList<Image>();

        JSONObject jsonObject = new JSONObject(jsonString);
        // As in parseVideos, a body that is not a JSON object or lacks an "images" array throws to
        // the caller.
        JSONArray jsonArray = jsonObject.getJSONArray("images");
        try {
            String imageUrl =  "";
            int id = 0;
            String thumbnailUrl = "";
            String thumbnailUrlRetina = "";
            String desktop_thumbnailUrl = "";
            String desktop_thumbnailUrlRetina = "";
            String source = "";

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                Image image = new Image();

                // A missing id becomes 0; missing URL and source keys are set as null.
                id = jsonObj.optInt("id", 0);
                image.setId(id);

                 imageUrl = jsonObj.optString("image_url", null);
                image.setImageUrl(imageUrl);

                thumbnailUrl = jsonObj.optString("thumbnail_url", null);
                image.setThumbnailUrl(thumbnailUrl);

                thumbnailUrlRetina = jsonObj.optString("thumbnail_url_retina", null);
                image.sethumbnailUrlRetina(thumbnailUrlRetina);

                desktop_thumbnailUrl = jsonObj.optString("desktop_thumbnail_url", null);
                image.setDesktopThumbnailUrl(desktop_thumbnailUrl);

                desktop_thumbnailUrlRetina = jsonObj.optString("desktop_thumbnail_url_retina", null);
                image.setDesktopThumbnailUrlRetina(desktop_thumbnailUrlRetina);

                source = jsonObj.optString("source", null);
                image.setSource(source);

                jImages.add(image);
            }
        } catch (Exception e) {
        	// Stops at the first failing element and returns the images collected before it.
        	e.printStackTrace();
        }

        return jImages;
    }
}
