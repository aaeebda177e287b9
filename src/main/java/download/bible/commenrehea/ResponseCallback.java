/*
 * Receives the server's reply body from a registration post, or null when the post failed.
 */
package download.bible.commenrehea;

interface ResponseCallback {
    void onResult(String result);
}
