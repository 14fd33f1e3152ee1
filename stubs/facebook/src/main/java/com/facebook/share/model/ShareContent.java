// Stand-in for the Facebook SDK (not the real library): what a share dialog shows; its
// toString() is what the stand-in's share screen is given.
package com.facebook.share.model;

public abstract class ShareContent {
}
