package com.zalletia.emylive;

import android.hardware.Camera;

/**
 * From API 9 on: the back camera picked by its facing.
 */
public class EMyLiveActivity9 extends EMyLiveActivity {

	@Override
	protected Camera openCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The first back-facing camera wins. With none, camera 0 is opened, whatever way it faces.
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return Camera.open(id);
			}
		}
		return Camera.open(0);
	}
}
