/*
 * Loads the tile atlas, bitmap font and font shader, then draws the game's tile layers, gem glows,
 * screen fades and sliding text banners through a SpriteBatch supplied by the caller. Tiles are
 * addressed by TileEnum code as 64-pixel cells in a 14-column atlas, and each layerIndex shifts
 * the source down four rows. Grid row y is drawn at -64 - 64*y, so rows run downward on screen.
 * The drawing methods change the batch's colour, shader or blend function as they go, so callers
 * should set the state they need before their own draws.
 */
package com.zalnotra.beampuzzle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;

public class RenderHelper {
    /**
     * Shared defaults: banner backing in black at 80% opacity, and opaque white text.
     */
    static Color defaultBackColor;
    static Color defaultTextColor;
    private final ShaderProgram fontShader;
    private final BitmapFont font;
    private final Color fadeColor = new Color();

    static {
        defaultBackColor = new Color();
        defaultBackColor.set(0, 0, 0, 0.8f);

        defaultTextColor = new Color();
        defaultTextColor.set(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * This field is initialised before the constructor body runs, so the helper must be created
     * while a graphics context exists.
     */
    Texture img = new Texture("walls2.png");

    Texture assetTexture() {
        return img;
    }

    void dispose() {
        img.dispose();
        // The font was built from a TextureRegion, so its texture is released here explicitly
        // alongside the font.
        font.getRegion().getTexture().dispose();
        font.dispose();
        fontShader.dispose();
    }

    public RenderHelper() {
        // Nearest filtering keeps tile pixels sharp when stretched. The font texture is mipmapped
        // (the true argument) and linearly filtered so it scales smoothly.
        img.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        Texture fontTexture = new Texture(Gdx.files.internal("gamefont.png"), true);
        fontTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        font = new BitmapFont(Gdx.files.internal("gamefont.fnt"), new TextureRegion(fontTexture), false);
        fontShader = new ShaderProgram(
            Gdx.files.internal("font.vert"), Gdx.files.internal("font.frag"));

        if (!fontShader.isCompiled()) {
            Gdx.app.error("fontShader", "compilation failed:\n" + fontShader.getLog());
        }
    }

    /**
     * Stretches the SOLID atlas cell over the rectangle, tinted by the batch's current colour. For
     * SOLID (46), the source x is 64*(46%14)=256 and the source y is 64*(46/14)=192.
     */
    public void renderRect(SpriteBatch batch, float x, float y, float w, float h) {
        int texCode = Piece.TileEnum.SOLID.tileCode;
        int sx = 64 * (texCode % 14);
        int sy = 64 * (texCode / 14);

        batch.draw(img, x, y, w, h, sx, sy, 64, 64, false, false);
    }

    public void fadeScreen(SpriteBatch batch, Color color) {
        int texCode = Piece.TileEnum.SOLID.tileCode;
        int sx = 64 * (texCode % 14);
        int sy = 64 * (texCode / 14);

        batch.setColor(color);
        batch.draw(img, 0, 0, 704, 64 * 15, sx, sy, 64, 64, false, false);
    }

    /**
     * Overlays black whose alpha drops during the opening 500 ms and rises after screenOutStart.
     * At time 250 the fade-in value is (500-250)/500=0.5; likewise, 250 ms past screenOutStart the
     * fade-out value is 0.5. Nothing is drawn while the value is zero.
     */
    public void applyFade(SpriteBatch batch, int time, int screenInEnd, int screenOutStart,boolean allowScreenOut) {

        float fade = 0;

        if (time < screenInEnd) {
            fade = Math.max(0 , (500 - time) / 500.0f);
        }
        else if (allowScreenOut && time > screenOutStart) {
            fade = Math.max(0 , (time - screenOutStart) / 500.0f);
        }

        if (fade > 0) {
            fade = Interpolation.fade.apply(fade);
            fadeColor.set(0, 0, 0, fade);
            fadeScreen(batch, fadeColor);
        }
    }
    public void applyFade(SpriteBatch batch, int time, int screenInEnd, int screenOutStart) {
        applyFade(batch,time,screenInEnd,screenOutStart,true);
    }

    /**
     * Slides a 704-pixel banner in over 500 ms after showStart. The backing enters from the left
     * (adjust goes from -704 to 0) while the text enters from the right (offset goes from 704 to
     * 0). At 250 ms the eased transition is 0.5, which places the backing at -352 and the text at
     * 352. After a positive showEnd, both keep moving in the same directions and leave over a
     * further 500 ms.
     */
    public void renderMovingText(SpriteBatch batch, int time, int showStart, int showEnd, String text, int y, Color backColor,float textScale,Color textColor) {
        if (time > showStart) {
            float transition = Math.min((time - showStart) / 500.0f, 1.0f);
            transition = Interpolation.fade.apply(transition);

            float offset = 64 * 11 * (1.0f - transition);
            float adjust = 64 * 11 * (transition - 1.0f);

            if (showEnd > 0) {
                if (time > showEnd) {
                    float endTransition = Interpolation.fade.apply((time - showEnd) / 500.0f);

                    adjust += endTransition * 64 * 11;
                    offset -= endTransition * 64 * 11;
                }
            }

            batch.setColor(backColor);
            renderRect(batch, adjust, y, 64 * 11, 64 * 5 / 4.0f);

            batch.setShader(fontShader);

            if (textColor != null) {
                font.setColor(textColor);
            } else
                font.setColor(defaultTextColor);

            // The scale is stored on the shared font data, so it persists until another method
            // sets it.
            font.getData().setScale(1.8f * textScale, 2.0f * textScale);
            // Centres the text within the 704-pixel width.
            font.draw(batch, text, offset, y + 67, 64 * 11, Align.center, false);
            batch.setShader(null);
        }
    }
    public void renderMovingText(SpriteBatch batch, int time, int showStart, int showEnd, String text, int y, Color backColor) {
        renderMovingText(batch, time, showStart, showEnd, text, y, backColor,1.0f,null);
    }

    /**
     * Draws static text centred in a 704-pixel box starting at x, at 2x scale, in white when color
     * is null.
     */
    public void renderText(SpriteBatch batch, String text, int x, int y, Color color) {
        batch.setShader(fontShader);

        font.getData().setScale(2.0f);

        if (color != null) {
            font.setColor(color);
        } else
            font.setColor(defaultTextColor);

        font.draw(batch, text, x, y + 67, 64 * 11, Align.center, false);
        batch.setShader(null);
    }

    public void renderMovingText(SpriteBatch batch, int time, int showStart, int showEnd, String text, int y) {
        renderMovingText(batch,time,showStart,showEnd,text,y,defaultBackColor);
    }

    /**
     * When renderFloor is set, first draws a scrolling tinted floor and a drop shadow under each
     * non-empty back tile. It then draws the back tiles in white. layerIndex selects the floor
     * tint (blue, green, or grey for 2 and above) and the block of atlas rows.
     */
    public void renderBackLayer(MapGrid world, SpriteBatch batch, Texture texture, boolean renderFloor, int layerIndex) {
        if (renderFloor) {
            // The floor moves one pixel per tenth of a second horizontally and one pixel per three
            // tenths vertically, wrapping every 64 pixels so the pattern repeats seamlessly.
            long tenthsOfSecond = TimeUtils.millis() / 100;

            int velX = (int) (tenthsOfSecond % 64);
            int velY = (int) ((tenthsOfSecond / 3) % 64);

            if (layerIndex == 0) {
                batch.setColor(new Color(0.6f, 0.72f, 0.95f, 1.0f));
            }
            else if (layerIndex == 1) {
                batch.setColor(new Color(0.6f, 0.8f, 0.6f, 1.0f));
            }
            else {
                batch.setColor(new Color(0.7f, 0.7f, 0.7f, 1.0f));
            }

            // Starting two cells early keeps the edge covered after shifting by up to 63 pixels
            // plus the fixed 24/32 offset.
            for (int y = -2; y < world.getSize().y; ++y) {
                for (int x = -2; x < world.getSize().x; ++x) {
                    int texCode = Piece.TileEnum.FLOOR_2.tileCode;
                    int sx = 64 * (texCode % 14);
                    int sy = 64 * (texCode / 14) + (layerIndex * 64 * 4);

                    batch.draw(img, x * 64.0f + 24.0f + velX, -64.0f - y * 64.0f - 32.0f - velY, 64.0f, 64.0f, sx, sy, 64, 64, false, false);
                }
            }

            // Shadows use the SOLID cell in 30% black, offset 24 pixels right and down. They are
            // drawn before the tiles so the tiles cover them.
            batch.setColor(new Color(0, 0, 0, 0.3f));

            for (int y = 0; y < world.getSize().y - 1; ++y) {
                for (int x = 0; x < world.getSize().x - 1; ++x) {
                    if (world.back(x, y) != Piece.TileEnum.EMPTY_PIECE) {
                        int texCode = Piece.TileEnum.SOLID.tileCode;
                        int sx = 64 * (texCode % 14);
                        int sy = 64 * (texCode / 14);

                        batch.draw(img, x * 64.0f + 24.0f , -64.0f - y * 64.0f - 24.0f, 64.0f, 64.0f, sx, sy, 64, 64, false, false);
                    }
                }
            }
        }

        batch.setColor(new Color(1.0f, 1.0f, 1.0f, 1.0f));

        for (int y = 0; y < world.getSize().y; ++y) {
            for (int x = 0; x < world.getSize().x; ++x) {
                float posXf = 64.0f * x;
                float posYf = -64.0f - 64.0f * y;
                if (world.back(x, y) != Piece.TileEnum.EMPTY_PIECE) {
                    int texCode = world.back(x, y).tileCode;
                    batch.draw(texture, posXf, posYf, 64 * (texCode % 14), 64 * (texCode / 14) + (layerIndex * 64 * 4), 64, 64);
                }
            }
        }
    }

    /**
     * Draws each non-empty front tile, or every tile when drawEmptyPieces is set. Highlighted
     * cells are drawn untinted, gems hit by a ray get a red tint and a bounce, movable pieces zoom
     * and fade while moveTimer is positive, and the rest are drawn in the given colour. The cell
     * at selectionPos is skipped unless it is highlighted or a lit gem.
     */
    public void renderFrontLayer(MapGrid world, SpriteBatch batch, Texture texture, boolean drawEmptyPieces, Vec2I selectionPos, Color color, ArrayList<Vec2I> highlightedCoors, float moveTimer, int layerIndex) {
        batch.setColor(color);

        for (int y = 0; y < world.getSize().y; ++y) {
            for (int x = 0; x < world.getSize().x; ++x) {
                Piece.TileEnum piece = world.front(x, y);

                if (piece != Piece.TileEnum.EMPTY_PIECE || drawEmptyPieces) {
                    boolean highlighted = false;

                    if (highlightedCoors != null) {
                        for (Vec2I highlight : highlightedCoors) {
                            if (highlight.x == x && highlight.y == y) {
                                highlighted = true;
                                break;
                            }
                        }
                    }

                    float posXf = 64.0f * x;
                    float posYf = -64.0f - 64.0f * y;

                    int texCode = piece.tileCode;
                    int sx = 64 * (texCode % 14);
                    int sy = 64 * (texCode / 14) + (layerIndex * 64 * 4);

                    // A cell whose solution or current front is movable shows its solution tile
                    // instead, taken from atlas rows without the layer offset.
                    if (drawEmptyPieces) {
                        Piece.TileEnum pieceToRender = world.solution(x, y);

                        if (pieceToRender.isMovable() || piece.isMovable()) {
                            texCode = pieceToRender.tileCode;
                            sx = 64 * (texCode % 14);
                            sy = 64 * (texCode / 14);
                        }
                    }

                    if (highlighted) {
                        batch.setColor(1, 1, 1, 1.0f);
                        batch.draw(texture, posXf, posYf, sx, sy, 64, 64);
                        batch.setColor(color);
                    }
                    else if (piece.isaGem() && world.ray(x, y).hasRay()) {

                        // rayBoost divided by 10 is the bounceIn input; an input of 1 scales the
                        // gem to 1.3.
                        float wiggleTime = world.rayBoost(x, y) / 10.0f;

                        batch.setColor(1.0f, 0.5f, 0.5f, 1.0f);

                        float drawScaleXY = 1.0f + Interpolation.bounceIn.apply(wiggleTime) * 0.3f;
                        batch.draw(texture, posXf, posYf, 32, 32, 64, 64, drawScaleXY, drawScaleXY, 0, sx, sy, 64, 64, false, false);
                        batch.setColor(color);
                    } else if (selectionPos == null || !(selectionPos.x == x && selectionPos.y == y)) {
                        if (moveTimer > 0.0 && piece.isMovable()) {
                            // For example, moveTimer 0.25 draws the tile at 1.5x scale and alpha
                            // 0.75, scaled about its centre (origin 32, 32).
                            float scaleXY = 1.0f + moveTimer * 2.0f;

                            batch.setColor(1, 1, 1, 1.0f - moveTimer);
                            batch.draw(texture, posXf, posYf, 32, 32, 64, 64, scaleXY, scaleXY, 0, sx, sy, 64, 64, false, false);

                            batch.setColor(color);
                        } else
                            batch.draw(texture, posXf, posYf, sx, sy, 64, 64);
                    }
                }
            }
        }
    }

    /**
     * Adds glows over each gem: three shrinking copies of the gem tile, or five larger ones when a
     * ray hits it.
     */
    public void renderGemFlares(MapGrid world, SpriteBatch batch, Texture texture) {
        // Oscillates between 1.08 and 1.12. Because millis() / 20 is integer division, the phase
        // steps every 20 ms.
        float flareScaleNormal = (float) (Math.sin(TimeUtils.millis() / 20) * 0.02f + 1.1f);

        // Additive blending brightens whatever lies underneath. This blend function stays set for
        // later draws.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        for (int y = 0; y < world.getSize().y; ++y) {
            for (int x = 0; x < world.getSize().x; ++x) {

                float posXf = 64.0f * x;
                float posYf = -64.0f - 64.0f * y;

                Piece.TileEnum front = world.front(x, y);
                Piece.TileEnum ray = world.ray(x, y);
                int texCode = front.tileCode;
                int sx = 64 * (texCode % 14);
                int sy = 64 * (texCode / 14);

                if (front.isaGem()) {
                    float flareScale = 1.05f * flareScaleNormal;
                    if (ray.hasRay()) {
                        float wiggleTime = world.rayBoost(x, y) / 10.0f;
                        // For a lit gem with zero boost and a base of 1.1, the copies are drawn at
                        // 1.65, 1.4025, 1.192 and so on, each 0.85 of the previous one.
                        float drawScaleXY = 1.5f * flareScaleNormal + Interpolation.bounceIn.apply(wiggleTime) * 0.6f;
                        flareScale = drawScaleXY;
                    }

                    int flareCount = 3;
                    if (ray.hasRay()) {
                        flareCount = 5;
                    }

                    float alpha = 0.22f;
                    batch.setColor(1.0f, 1.0f, 1.0f, alpha);

                    for (int flare = 0; flare < flareCount; ++flare) {

                        batch.draw(texture, posXf, posYf, 32, 32, 64, 64, flareScale, flareScale, 0, sx, sy, 64, 64, false, false);
                        flareScale *= 0.85f;

                    }
                }
            }
        }
    }
}
