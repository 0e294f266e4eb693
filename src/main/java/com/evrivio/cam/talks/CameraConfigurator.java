package com.evrivio.cam.talks;

import android.hardware.Camera;

import java.util.List;

/**
 * Edits only the held Camera.Parameters. Nothing reaches the camera until these are passed back to
 * it.
 */
public class CameraConfigurator {

	Camera.Parameters parameters;

	public CameraConfigurator(Camera.Parameters parameters) {
		setParameters(parameters);
	}

	public Camera.Parameters getParameters() {
		return parameters;
	}
	
	/**
	 * Tries the modes in the given order and sets the first supported one. If none is supported,
	 * the mode is left unchanged and returned. Call only when hasFlashSupport() is true.
	 */
	public String setFirstSupportedFlashMode(String... flashModes) {
		for (String supportedFlashMode : flashModes) {
			if (supportsFlashMode(supportedFlashMode)) {
				parameters.setFlashMode(supportedFlashMode);
				return supportedFlashMode;
			}
		}
		return parameters.getFlashMode();
	}
	
	/**
	 * Starts from the first supported size. A size replaces the best only if neither its ratio gap
	 * nor its area gap is larger. Because of <=, later ties win. Rotations of 90 or 270 invert the
	 * ratio: 720x1280 at 90 gives 1280/720 ≈ 1.778, which matches a 1920x1080 size.
	 */
	public void choosePreviewSize(int preferredWidth, int preferredHeight, int orientation) {
		// Pick the preview size whose aspect ratio and area are closest
	    // to the requested ones
	    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
	    int optimalWidth = sizes.get(0).width;
	    int optimalHeight = sizes.get(0).height;

	    int targetArea = preferredWidth*preferredHeight;
	    
	    float targetRatio;
	    if ( (orientation == 0) || (orientation == 180) ) {
		    targetRatio = (float) preferredWidth/preferredHeight;
	    }
	    else {
		    targetRatio = (float) preferredHeight/preferredWidth;

	    }

	    for (Camera.Size size : sizes) {
	        // Try to find an size match aspect ratio and size
	        float ratio = (float) size.width / size.height;
	        float ratioDifference = Math.abs(ratio - targetRatio);
	        // Recomputed from the current best on every pass, so the bar tightens as the scan goes
	        // on.
	        float minRatioDifference = Math.abs((float) optimalWidth/optimalHeight - targetRatio);
	        if (ratioDifference <= minRatioDifference) {
	        	
	        	// Area is compared only among sizes at least as close in ratio, so a closer area
	        	// never beats a closer ratio.
	        	if (Math.abs((size.width*size.height) - (targetArea)) <= Math.abs(optimalWidth*optimalHeight - targetArea) ) {
	        		optimalHeight = size.height;
	        		optimalWidth = size.width;        		
	        	}
	        	
	        }
	    }

	    // Change the viewfinder to match the chosen size
	    parameters.setPreviewSize(optimalWidth, optimalHeight);		
	}
	
	public void setParameters(Camera.Parameters parameters) {
		this.parameters = parameters;
	}
	
	public boolean supportsFlashMode(String flashMode) {
		for (String supportedFlashMode: parameters.getSupportedFlashModes()) {
			if (supportedFlashMode.equals(flashMode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan, but a size is taken only if both its width and height reach the preferred values,
	 * compared without rotation.
	 */
	public void choosePreviewSizeAtLeast(int preferredWidth, int preferredHeight,
			int orientation) {
		// Pick the preview size whose aspect ratio and area are closest
	    // to the requested ones and which is not smaller than requested
	    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
	    int optimalWidth = sizes.get(0).width;
	    int optimalHeight = sizes.get(0).height;

	    int targetArea = preferredWidth*preferredHeight;
	    
	    float targetRatio;
	    if ( (orientation == 0) || (orientation == 180) ) {
		    targetRatio = (float) preferredWidth/preferredHeight;
	    }
	    else {
		    targetRatio = (float) preferredHeight/preferredWidth;

	    }

	    for (Camera.Size size : sizes) {
	        // Try to find an size match aspect ratio and size
	        float ratio = (float) size.width / size.height;
	        float ratioDifference = Math.abs(ratio - targetRatio);
	        float minRatioDifference = Math.abs((float) optimalWidth/optimalHeight - targetRatio);
	        if (ratioDifference <= minRatioDifference) {
	        	
	        	if (Math.abs((size.width*size.height) - (targetArea)) <= Math.abs(optimalWidth*optimalHeight - targetArea) ) {
	        		if ( (size.width >= preferredWidth) && (size.height >= preferredHeight) ) {
	        			optimalHeight = size.height;
	        			optimalWidth = size.width;
	        		}
	        	}
	        	
	        }
	    }

	    // Change the viewfinder to match the chosen size
	    if ((optimalWidth >= preferredWidth) && (optimalHeight >= preferredHeight)) {
	    	parameters.setPreviewSize(optimalWidth, optimalHeight);
	    }
	    else {
	    	/* No size at least as large as requested, choose the closest size instead */
	    	choosePreviewSize(preferredWidth, preferredHeight, orientation);
	    }
	}

	/**
	 * The platform returns null rather than an empty list when flash is absent.
	 */
	public boolean hasFlashSupport() {
		return parameters.getSupportedFlashModes() != null;
	}

	/**
	 * Same selection as choosePreviewSize, applied to picture sizes.
	 */
	public void choosePictureSize(int preferredWidth, int preferredHeight,
			int orientation) {
		// Pick the picture size whose aspect ratio and area are closest
	    // to the requested ones
	    List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
	    int optimalWidth = sizes.get(0).width;
	    int optimalHeight = sizes.get(0).height;

	    int targetArea = preferredWidth*preferredHeight;
	    
	    float targetRatio;
	    if ( (orientation == 0) || (orientation == 180) ) {
		    targetRatio = (float) preferredWidth/preferredHeight;
	    }
	    else {
		    targetRatio = (float) preferredHeight/preferredWidth;

	    }

	    for (Camera.Size size : sizes) {
	        // Try to find an size match aspect ratio and size
	        float ratio = (float) size.width / size.height;
	        float ratioDifference = Math.abs(ratio - targetRatio);
	        float minRatioDifference = Math.abs((float) optimalWidth/optimalHeight - targetRatio);
	        if (ratioDifference <= minRatioDifference) {
	        	
	        	if (Math.abs((size.width*size.height) - (targetArea)) <= Math.abs(optimalWidth*optimalHeight - targetArea) ) {
	        		optimalHeight = size.height;
	        		optimalWidth = size.width;        		
	        	}
	        	
	        }
	    }

	    // Change the picture size to match the chosen size
	    parameters.setPictureSize(optimalWidth, optimalHeight);
		
	}

	/**
	 * Same rules as choosePreviewSizeAtLeast, applied to picture sizes.
	 */
	public void choosePictureSizeAtLeast(int preferredWidth, int preferredHeight,
			int orientation) {
	    List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

	    int optimalWidth = sizes.get(0).width;
	    int optimalHeight = sizes.get(0).height;

	    int targetArea = preferredWidth*preferredHeight;
	    
	    float targetRatio;
	    if ( (orientation == 0) || (orientation == 180) ) {
		    targetRatio = (float) preferredWidth/preferredHeight;
	    }
	    else {
		    targetRatio = (float) preferredHeight/preferredWidth;
	    }

	    for (Camera.Size size : sizes) {
	        // Try to find an size match aspect ratio and size
	        float ratio = (float) size.width / size.height;
	        float ratioDifference = Math.abs(ratio - targetRatio);
	        float minRatioDifference = Math.abs((float) optimalWidth/optimalHeight - targetRatio);
	        if (ratioDifference <= minRatioDifference) {
	        	
	        	if (Math.abs((size.width*size.height) - (targetArea)) <= Math.abs(optimalWidth*optimalHeight - targetArea) ) {
	        		if ( (size.width >= preferredWidth) && (size.height >= preferredHeight) ) {
	        			optimalHeight = size.height;
	        			optimalWidth = size.width;
	        		}
	        	}
	        	
	        }
	    }

	    
	    if ((optimalWidth >= preferredWidth) && (optimalHeight >= preferredHeight)) {
		    // Change the picture size to match the chosen size
		    parameters.setPictureSize(optimalWidth, optimalHeight);	 	    	
	    }
	    /* No size at least as large as requested, choose the closest size instead */
	    
	    else {
	    	choosePictureSize(preferredWidth, preferredHeight, orientation);
	    }
	}

}
