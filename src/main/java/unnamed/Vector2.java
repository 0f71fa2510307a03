package unnamed;

/**
 * A simpel 2D vector
 */
public final class Vector2 {

    public Vector2(float x, float y)
    {
        posX = x;
        posY = y;
    }

    // EFFECTS: Scales a vector by a scalar, in-place
    public final void scale(float factor)
    {
        posX *= factor;
        posY *= factor;
    }

    // EFFECTS: Mixes both components by the sin and cos of an angle in radians, in-place
    public final void rotate(float angle)
    {
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        // posX is overwritten first, so its old value is kept for posY. (1,0) turned by π/2
        // becomes (0,1), which points down on screen.
        float tmpX = posX;
        posX = (cos*posX - sin*posY);
        posY = (cos*posY + sin*tmpX);
    }

    public final float length()
    {
        return (float)Math.sqrt(posX*posX + posY*posY);
    }

    public final void normalize()
    {
        float len = length();
        // A zero vector is left unchanged instead of dividing by zero.
        if (len != 0)
        {
            posX /= len;
            posY /= len;
        }
    }

    public static float dot(final Vector2 p0, final Vector2 p1)
    {
        return p0.posX*p1.posX + p0.posY*p1.posY;
    }

    public float posX;
    public float posY;
}
