// Stand-in for the share SDK's web page media, under the name the app uses: a url with its thumbnail
// (a(g)), title (b(String)) and description (a(String)).
package com.umeng.socialize.media;

public class i {
    public final String url;
    public g thumb;
    public String title;
    public String description;

    public i(String url) {
        this.url = url;
    }

    public void a(g thumb) {
        this.thumb = thumb;
    }

    public void b(String title) {
        this.title = title;
    }

    public void a(String description) {
        this.description = description;
    }
}
