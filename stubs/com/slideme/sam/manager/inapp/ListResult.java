// Stand-in for a class of SlideMe's SAM in-app billing helper, a billing service that is not rebuilt.
package com.slideme.sam.manager.inapp;

public class ListResult {
}
