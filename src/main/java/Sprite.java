/*
 * Moves a single animated object with its own position, velocity, state and frame counter, drawing
 * and hit-testing through a shared Animation. Positions are stage coordinates;
 * StageScene.instance.offsetX and offsetY turn them into screen coordinates for drawing and for
 * the horizon and screen-edge tests. update moves by dx and dy, then may end the sprite, switch it
 * through setState or send it back, and finally clamps y to the horizon. alive marks when it can
 * be dropped, and next holds another Sprite.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public Sprite(int dir, byte anim, byte st, int px, int py, int vx, int vy, int damage, int guardDamage) {
        direction = dir;
        animIndex = anim;
        state = st;
        x = px;
        y = py;
        dx = vx;
        dy = vy;
        alive = true;
        this.damage = damage;
        this.guardDamage = guardDamage;
       
    }
    public void draw(Graphics g, Animation anim,byte type) {
        // direction is passed as drawFrame's flipH, so 0 draws mirrored. The sprite steps its own
        // frameIndex, wrapping to 0 after the last frame, and leaves the Animation's counters
        // alone.
        anim.drawFrame(g, direction, x + StageScene.instance.offsetX, y + StageScene.instance.offsetY, animIndex, frameIndex);
        frameIndex++;
        if (frameIndex >= anim.sequences[animIndex].length) {
            frameIndex = 0;

        }

    }

    public boolean isLastFrame(Animation anim) {
        if (frameIndex == anim.sequences[animIndex].length - 1) {
            return true;
        }
        return false;
    }

    public short[] getHitBox(Animation anim) {
        short[] result = new short[4];
        // Any direction other than 1 mirrors the box: x 100 with box x 5 and width 20 gives a left
        // edge of 105 for direction 1 and 75 otherwise.
        byte[] box = anim.boxes[anim.sequences[animIndex][frameIndex]];
        if (direction == 1) {
            result[0] = (short) (x + box[0]);
        } else {
            result[0] = (short) (x - box[0] - box[2]);
        }
        result[1] = (short) (y + box[1]);
        result[2] = box[2];
        result[3] = box[3];
        return result;
    }

    // States 20 and 35-37 end the sprite, 38/39 only lose their damage,
    // every other state switches to state 23 with the animation chosen by the given type.
    public void setState(byte type) {
      // States 20 and 35 to 37 only clear alive, and states 38 and 39 only lose their damage; no
      // other fields change for them.
      if(this.state != 20 && this.state != 35 && this.state != 36 && this.state != 37){
        if(this.state == 38 || this.state == 39){
        damage = 0;
        guardDamage = 0;
        }else{
            
        this.state = 23;
        // The state-23 sequence comes from mapAction for the given type. Type 0 stops, type 1
        // falls with dy 3, and other types keep their velocity.
        animIndex = Animation.mapAction(type,this.state);
        switch (type) {
            case 0:
                dx = 0;
                dy = 0;
                break;
           
            case 1:

                dx = 0;
                dy = 3;
                break;



        }
         frameIndex = 0;
        }
      }else{
          alive = false;
      }
  
    }

    public void update(Animation anim, byte type) {
        x += dx;
        y += dy;
        // The move always happens first. States 23, 20 and 33 end on their last frame, a sprite at
        // the horizon switches through setState, and one that leaves the screen ends, except state
        // 38.
        if ((state == 23||state == 20||state == 33)&& isLastFrame(anim)) {
            alive = false;
        } else if (state != 23&&y + StageScene.instance.offsetY >= StageScene.instance.horizonY) {
           
                    setState(type);
                    
               
            
        }else if(x+StageScene.instance.offsetX < 0||x+ StageScene.instance.offsetX > GameUtils.screenWidth){
            // state 38 bounces back at the screen edge instead of disappearing
            if(this.state == 38){
            // State 38 is sent back once with damage and guardDamage set to 7, and becomes 39, so
            // a second exit ends it.
            dx = -dx;
            damage = 7;
            guardDamage = 7;   
            state = 39;
        }          else{
            alive = false;
        }
        }
        // Holds the sprite on the horizon line even in an update that has just ended it.
        if(y + StageScene.instance.offsetY >= StageScene.instance.horizonY){
            y = StageScene.instance.horizonY - StageScene.instance.offsetY;
        }
       
    }
    
    
    
    public int direction;	//direction
    public byte animIndex;	//animation index

    public byte frameIndex;	//animation frame index


    public int x, y;	//coordinates


    public int dx, dy;	//velocity


    public byte state;

    public int damage;
    public int guardDamage;
    /**Whether the Sprite is active.
     *
     */
    public boolean alive;

    public Sprite next;
}
