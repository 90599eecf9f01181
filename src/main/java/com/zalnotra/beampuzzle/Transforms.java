/*
 * Holds one shared orthographic camera with a fixed 704 by 960 viewport, centred so that world
 * coordinates start at the origin. updateTransforms must run before the other methods, because
 * they read the camera it creates.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class Transforms {
    private static OrthographicCamera orthographicCamera;

    static void updateTransforms() {
        orthographicCamera = new OrthographicCamera(
                704.0f,
                960.0f
        );

        orthographicCamera.position.set(
                orthographicCamera.viewportWidth / 2,
                orthographicCamera.viewportHeight / 2,
                0
        );

        orthographicCamera.update();
    }

    static Matrix4 projectionMatrix() {
        orthographicCamera.update();
        return orthographicCamera.combined;
    }

    /**
     * Example: a touch that unprojects to y 100 comes back with y 860, so y is measured down from
     * the top of the viewport.
     */
    static Vector3 touchToWorldCoordinates(int x, int y) {
        Vector3 worldCoordinates = touchToScreenCoordinates(x, y);
        // flip the y axis against the viewport height
        worldCoordinates.y = 960.0f - worldCoordinates.y;
        return worldCoordinates;
    }

    static Vector3 touchToScreenCoordinates(int x, int y) {
        return orthographicCamera.unproject(new Vector3(x, y, 0));
    }
}
