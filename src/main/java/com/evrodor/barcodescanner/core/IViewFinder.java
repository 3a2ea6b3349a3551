package com.evrodor.barcodescanner.core;

/**
 * The scanner's view finder, as served by me.dm7.barcodescanner.
 */
public interface IViewFinder extends me.dm7.barcodescanner.core.IViewFinder {
}
