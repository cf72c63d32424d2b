/*
 * Declares an empty public class with no fields or methods.
 */
package com.elmefen;

public class VideoAdBrowser {
}
