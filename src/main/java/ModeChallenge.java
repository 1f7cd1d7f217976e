/**
 * Gymnastics floor routine. The gymnast travels from marker 0 to marker 1; one cue at a time lies
 * on the floor ahead, and pressing its digit scores by the cue's colour at that moment.
 */
final class ModeChallenge extends Scene {
    private Sprite mark;
    private Sprite gymnast;
    private Sprite cue;
    // key bits for the digits 1 to 9, the same table as BonusPanel.keyMasks[1..9]
    private int[] keyMasks = {2048, 2, 4096, 8, 32, 16, 8192, 4, 16384};
    private int cues;
    private int pace;
    private int window;
    private int done;
    private int earned;
    private int digit;
    private int startX;
    private int endX;
    private int markTime;

    public final int handleInput(int keys) {
        for (int k = 0; k < this.keyMasks.length; ++k) {
            // Only the routine phase judges, and only while cues remain.
            if (this.phase == 2 && this.done < this.cues && (keys & this.keyMasks[k]) != 0) {
                // The cue's colour (0 red, 1 yellow, 2 green) grades the press; a wrong digit is a
                // fumble.
                this.judge(k == this.digit ? this.cue.state % 3 + 1 : 0);
                // One judgement per call, even when several digit bits are set.
                break;
            }
        }

        // Hands back only these key bits to the caller, whether or not a press was judged.
        return keys & 30782;
    }

    /**
     * Phases: 0-1 is the ready pose, 2 the routine, 3 the landing, then the results.
     */
    public final void updateObjects(int delta) {
        if (this.phase == 0) {
            this.countdown = 1500;
            ++this.phase;
        }

        if (this.phase == 1 && this.isExpired()) {
            GameUtil.playSound(5);
            this.gymnast.setState(1);
            ++this.phase;
        }

        if (this.phase == 2) {
            this.gymnast.move(this.pace * delta, 0);
            int distance = this.cue.x - this.gymnast.x;
            if (this.done < this.cues) {
                // Red while far, yellow within twice the window, green within the window; past the
                // yellow band behind the gymnast the cue is missed.
                if (distance < -2 * this.window) {
                    // A miss is judged like a fumble: zero points, and the next cue follows.
                    this.judge(0);
                } else {
                    distance = Math.abs(distance);
                    // A cue state is digit * 3 + colour. With window 8 and distance 12, 12 <= 16
                    // gives yellow (1), so digit 4 shows state 13.
                    int cueState = this.digit * 3 + (distance <= this.window ? 2 : distance <= 2 * this.window ? 1 : 0);
                    if (this.cue.state != cueState) {
                        this.cue.setState(cueState);
                    }
                }
            }

            if (this.gymnast.x >= this.endX) {
                this.gymnast.setPosition(this.endX, this.gymnast.y);
                this.gymnast.setState(3);
                this.cue.visible = false;
                GameUtil.playSound(4);
                this.countdown = 2000;
                ++this.phase;
            }
        }

        if (this.phase == 3 && this.isExpired()) {
            this.showResults(this.bestScore, this.goal - 40, 80, true, 1, this.worldRecord, this.goal);
            // The round is won when the score reaches the goal for this variant.
            this.finishRound(this.bestScore >= this.goal);
            ++this.phase;
        }

        super.updateObjects(delta);
        this.markTime -= delta;
        if (this.markTime <= 0) {
            this.mark.visible = false;
        }

        // Keeps the gymnast in the screen centre. setScroll clamps this to the map edges.
        this.tileMap.setScroll(this.gymnast.x - GameUtil.centerX, this.gymnast.y - GameUtil.centerY);
    }

    // grade 0 is a fumble, 1-3 a red, yellow or green press; it is also the mark's state
    private void judge(int grade) {
        // grade must be 0 to 3. A green press is worth 10.
        this.earned += (new int[]{0, 3, 6, 10})[grade];
        // Out of 1000 ("10.00"): every cue pressed on green.
        this.bestScore = 1000 * this.earned / (10 * this.cues);
        GameUtil.formatNumber(this.text, this.bestScore, 0, 0, true);
        this.mark.setState(grade);
        this.mark.setPosition(this.cue.x, this.cue.y);
        this.mark.visible = true;
        this.markTime = 600;
        this.gymnast.setState(grade > 0 ? 2 : 4);
        GameUtil.playSound(grade > 0 ? 1 : 3);
        // done rises before nextCue, so the next cue is placed at slot done + 1 and hidden once
        // all are judged.
        ++this.done;
        this.nextCue();
    }

    // Cues sit evenly between the two markers, cue k at 1/(cues+1) steps past the start.
    private void nextCue() {
        this.cue.visible = this.done < this.cues;
        // A press can match only when digit equals a keyMasks index k.
        this.digit = GameUtil.randomInRange(0, 9, true);
        // With 6 cues from 0 to 700, the first cue sits at 100 and the last at 600.
        this.cue.setPosition(this.startX + (this.endX - this.startX) * (this.done + 1) / (this.cues + 1), this.gymnast.y);
        this.cue.setState(this.digit * 3);
    }

    public final void resetState() {
        this.scoreFormat = 1;
        this.showBottomBar = true;
        // variant indexes four-entry tables, so it must be 0 to 3.
        this.cues = (new int[]{6, 8, 10, 12})[this.variant];
        this.pace = (new int[]{3500, 4500, 5500, 6500})[this.variant];
        // Higher variants shrink the green and yellow bands.
        this.window = (new int[]{12, 10, 8, 6})[this.variant];
        this.goal = (new int[]{800, 840, 870, 890})[this.variant];
        this.done = 0;
        this.earned = 0;
        this.bestScore = 0;
        this.text = new char[10];
        GameUtil.formatNumber(this.text, 0, 0, 0, true);
        this.tileMap.addSprite(this.gymnast);
        this.tileMap.addSprite(this.cue);
        this.tileMap.addSprite(this.mark);
        // Marker 1 is read first to take endX, then marker 0 sets startX and the starting spot.
        // Reversing the order would start the gymnast at the end.
        this.tileMap.placeSprite(this.gymnast, 1);
        this.endX = this.gymnast.x;
        this.tileMap.placeSprite(this.gymnast, 0);
        this.startX = this.gymnast.x;
        this.gymnast.setState(0);
        this.mark.visible = false;
        // With done at 0 this places the first cue.
        this.nextCue();
    }

    public final void loadImages() {
        this.stage = 9;
        this.tileMap = TileMap.load(155, 1);
        this.tileMap.loadLayer(160, 0);
        this.tileMap.loadLayer(162, 1);
        this.mark = Sprite.load(164, 165);
        this.gymnast = Sprite.load(166, 167);
        this.cue = Sprite.load(168, 169);
    }
}
