/**
 * Runs a side-scrolling race on a tile map. Keys make the player speed up, jump and brake.
 * Obstacles are spawned ahead from random patterns and tested against per-frame shapes, and the
 * round ends once the player passes the map's right end. loadImages builds the map, reads three
 * shape tables from resource 192 and creates the pooled sprites; resetState then adds those
 * sprites to the map and reads the ground level from the placed player. updateObjects and
 * handleInput share speed, the inherited jump offsets and the player's sequence index, and
 * tryTransition gates every change of move.
 */
final class RunnerScene extends Scene
{
    private Sprite player;
    private Sprite effectTemplate;
    private Sprite tracker;
    private Sprite[] effects;
    private Sprite[] obstacles;
    private Sprite[] obstacleGuards;
    private Sprite obstacleTemplate;
    /**
     * Speeding up clamps it to 3000..12000 and braking to 0..12000; while running, a value below
     * 3000 sends the player to sequence 4 instead of moving.
     */
    private int speed;
    /**
     * Map x the player must pass before the next batch spawns; it starts at 0, so the first batch
     * appears as soon as x is positive.
     */
    private int nextSpawnX;
    private int spawnSlot;
    private int groundY;
    /**
     * Time score: it counts delta while running and adds 5000 per obstacle hit.
     */
    private int score;
    private boolean running;
    private short[][] obstacleShapes;
    private short[][] collisionShapes;
    private short[][] spawnPatterns;
    final int getBestScore()
    {
        // Turns the time into points; e.g. bestScore 75000 gives 2000, and 0 or less returns 0
        // instead of dividing.
        if (this.bestScore > 0) 
        return 150000000 / this.bestScore;
        return 0;
    }
    
    //update
    public final void updateObjects(int delta)
    {
        super.updateObjects(delta);
        // The tracker follows the player's x along the ground line.
        this.tracker.setPosition(this.player.x, this.groundY);
        // 越过生成点后，按随机选取的模式生成下一批障碍物
        if (this.player.x > this.nextSpawnX)
        {
            short[] pattern = this.spawnPatterns[this.variant];
            
            // The batch starts at the right screen edge, in map coordinates.
            int rightEdge = GameUtil.screenWidth + this.tileMap.offsetX;
           
            // The row for the current variant lists pattern ids; one is picked at random, and that
            // id's row holds the obstacle pairs.
            int patternId = pattern[GameUtil.randomInRange(0, pattern.length, true)];
            
            // 模式数据为成对的（障碍物状态，间距）
            int step = 0;
            // Obstacles are placed until the pattern runs out or the next x is within half a
            // screen of the map's end.
            for (this.nextSpawnX = rightEdge; (this.nextSpawnX < this.tileMap.width - GameUtil.centerX) && (step < this.spawnPatterns[patternId].length); step += 2)
            {
                short obstacleState = this.spawnPatterns[patternId][step];
                
                
                int slot = 0;
                // 查找可复用的障碍物
                while (slot < this.obstacles.length)
                
                {
                    // A slot is busy while visible and not yet more than half a screen left of the
                    // camera; when all 6 are busy, this obstacle is dropped but x still advances.
                    if ((this.obstacles[slot].visible) && (this.obstacles[slot].x + GameUtil.centerX >= this.tileMap.offsetX))
                    {
                        // 仍在使用中，跳过
                        slot++;
                        
                    }
                    else
                    {
                        this.obstacles[slot].setState(obstacleState);
                        // Each guard sprite shows the matching state plus 12, placed at the same
                        // spot as its obstacle.
                        this.obstacleGuards[slot].setState(obstacleState + 12);
                        
                        this.obstacles[slot].setPosition(this.nextSpawnX, this.groundY - 24);
                 
                        this.obstacleGuards[slot].setPosition(this.nextSpawnX, this.groundY - 24);
                        
                        this.obstacles[slot].visible = true;
                        
                        this.spawnSlot += 1;
                        
                        this.spawnSlot %= 6;
                        break;
                    }
                    
                }
                // The odd entry is the gap to the next obstacle; e.g. pairs (2, 80) and (0, 120)
                // starting from edge 240 place obstacles at 240 and 320.
                this.nextSpawnX += this.spawnPatterns[patternId][(step + 1)];
            }
        }
        // 处于状态 1 或 3 时
        if ((this.player.sequenceIndex == 1) || (this.player.sequenceIndex == 3))
        {
            // Once set, running stays true until resetState; it starts the score clock.
            this.running = true;
            if (this.player.sequenceIndex == 3)
            {
                // After landing (sequence 3), speed drops by 10 per delta unit until it falls
                // below 3000.
                this.speed -= 10 * delta;
            }
            if (this.speed < 3000)
            {
                this.player.tryTransition(4);
            }
            else
            {
                // The animation speed is a third of the run speed.
                this.player.setSpeed(this.speed / 3);
                this.player.move(this.speed * delta, 0);
            }
        }
        // 是否处于弹跳？
        if (this.player.sequenceIndex == 2)
        {
            // Forward motion uses offsetX fixed at takeoff; the vertical step comes from the
            // inherited quadraticOffset of offsetY and gravity, after which offsetY gains gravity
            // times delta.
            this.player.move(this.offsetX * delta, quadraticOffset(this.offsetY, super.gravity, delta));
            //v = Vi + (a * t)
            this.offsetY += super.gravity * delta;
            if (this.offsetX > 0)
            {
                if (Math.abs(this.offsetY) < 5000)
                {
                	// 跳到最顶点，使用图 1
                    this.player.setFrameIndex(1);
                }
                else if (this.offsetY > 0)
                {
                	// 已开始下落，使用图 2
                    this.player.setFrameIndex(2);
                }
                else
                {
                	// 上升过程，使用图 0
                    this.player.setFrameIndex(0);
                }
            }
            if (this.player.y > this.groundY)
            {
            	// 接触地面，将人位置归位
                this.player.setPosition(this.player.x, this.groundY);
                // 切换到状态 3
                this.player.tryTransition(3);
            }
        }
       
        
        // 碰撞检测
        
        for (int i = 0; i < this.obstacles.length; i++)
        {
            Sprite os = this.obstacles[i];
            int state = os.state;
            // Only states 5 and below are solid, and a bounding-box overlap on x is checked before
            // the finer shape test.
            if ((state <= 5) && (this.player.x <= os.x + os.frameWidth) && (this.player.x + this.player.width >= os.x))
            {
            	// Outside a jump, collision row 3 is used; during a jump, the jump frame set above
            	// (0 to 2) picks the row.
            	int pf = 3;
                if (this.player.sequenceIndex == 2)
                {
                    pf = this.player.frameIndex;
                }
                
                // 两组形状数据均为成对的（宽度，高度）
                short[] osb = this.obstacleShapes[state];
                
                int osx = os.x;
                short[] pfb = this.collisionShapes[pf];
                int pfx = this.player.x;
                int dy = os.y - this.player.y;
               
                int hit = 0;
                int pi = 0;
                search:
                for (; (pi < pfb.length); pi += 2)
                {
                    short pfw = pfb[pi];
                    short pfh = pfb[(pi + 1)];
                  
                    
                    // Both shapes are walked as columns from left to right, each pair moving x on
                    // by its width; a hit needs overlap on x and dy plus the player column's
                    // height below the obstacle column's height, e.g. 0 + 30 hits a column 40 high
                    // but not one 30 high.
                    int osi = osx;
                    int oi = 0;
                    for (;;)
                    {
                        if (oi >= osb.length) 
                        {
                           
                            break;
                        }
                       
                        if ((pfx <= osi + osb[oi]) && (pfx + pfw >= osi) && (dy + pfh < osb[(oi + 1)]))
                        {
                            hit = 1;
                            break search;
                        }
                        osi += osb[oi];
                      
                        oi += 2;
                      
                    }
                    pfx += pfw;
                    
                }
                // Scoring happens only if the obstacle accepts sequence 1, and each hit adds 5000
                // to the time.
                if ((hit != 0) && (os.tryTransition(1)))
                {
                    this.score += 5000;
                    
                    // A state-5 obstacle overlapped by more than 20 pixels past its left edge
                    // plays sound 3 and the first effect pair; any other hit plays sound 4 and
                    // tries sequence 5 on the player.
                    if ((state == 5) && (this.player.x + this.player.width - os.x > 20))
                    {
                        GameUtil.playSound(3);
                        for (int j = 0; j < this.effects.length; j++)
                        {
                            this.effects[j].setState(j + 1);
                            this.effects[j].setPosition(os.x + os.frameWidth / 2, os.y + 25);
                        }
                    }
                    else
                    {
                        GameUtil.playSound(4);
                      

                        if (!this.player.tryTransition(5))
                        {
                            speed = 0;
                        }
                       
                        else
                        {
                           
                            // Speed is cut to four fifths, e.g. 10000 becomes 8000; it drops to 0
                            // if the player refuses sequence 5.
                            this.speed = ((this.speed << 2) / 5);
                        }
                        for (int j = 0; j < this.effects.length; j++)
                        {
                            this.effects[j].setState(j + 3);
                            this.effects[j].setPosition(os.x + os.frameWidth / 2 - 15, os.y);
                        }
                    }
                }
            }
        }
        
      
        // The round ends 50 pixels past the map width; the time is stored as bestScore, and
        // finishRound is told whether it stayed within goal.
        if (this.player.x > this.tileMap.width + 50)
        {
           
            this.bestScore = this.score;
           
            
            showResults(this.bestScore, this.goal,10000, false, 4, 0, this.goal);
           
            finishRound(this.bestScore <= this.goal);
           
           
            
        }
        if (this.player.x <= 0)
        { 
            this.player.setPosition(0, this.player.y);
           
        }
        this.hud.setValue(this.speed);
        if (this.running)
        {
            this.score += delta;
            // formatTime writes the score into the 8-character buffer created in resetState.
            GameUtil.formatTime(this.text, this.score, 0, true, true, false);
        }
        // The camera follows the player at up to 3000 per delta unit.
        this.tileMap.follow(this.player.x, this.player.y, 20, GameUtil.centerY, 3000 * delta);
    }

    
    //handleInput
    public final int handleInput(int keys)
    {
        int handled = 0;
        // Bit 0x10 enters sequence 1 and, once in it, adds 10 per frameTime within 3000..12000.
        if ((keys & 0x10) != 0)
        {
            this.player.tryTransition(1);
            if (this.player.sequenceIndex == 1)
            {
                this.speed = GameUtil.clamp(this.speed + this.frameTime * 10,3000, 12000);
                
            }
        }
        if (((keys & 0x2) != 0) && (this.player.tryTransition(2)))
        {//速度越大，跳得越高
            // Takeoff grows with speed: at 6000, offsetX is 6000 and offsetY is -27000.
            setOffset(this.speed * 3, 70);
            
            // X = 速度
            this.offsetX = this.speed;
           
            this.offsetY = (-24000 - this.speed / 2);
            // Returns 2 when a jump starts, 8 when braking drops speed below 3000, and 0
            // otherwise; a brake result replaces a jump result in the same call.
            handled = 2;
        }
        if (((keys & 0x8) != 0) && (this.running))
        {
            // Only after running has started: from sequence 0 the brake key moves to sequence 4,
            // zeroes speed and negates offsetY; from sequence 1 it slows by 10 per frameTime.
            if ((this.player.sequenceIndex == 0) && (this.player.tryTransition(4)))
            { // 速度清零并反转纵向速度
                this.speed = 0;
                setOffset(15000, 135);
                this.offsetY = (-this.offsetY);
            }
            if (this.player.sequenceIndex == 1) 
            {// 减速
                this.speed = GameUtil.clamp(this.speed - this.frameTime * 10,0, 12000);
               
                if (this.speed < 3000)
                {
                    handled = 8;
                }
                
            }
            
        }
        return handled;
    }
    public final void resetState()
    {
        this.scoreFormat = 5;
        this.showBottomBar = true;
        // goal is the time that score is compared with when the round ends.
        this.goal = 90000;
        this.tracker.setState(0);
        this.tileMap.addSprite(this.tracker);
        this.running = false;
        this.score = 0;
        this.nextSpawnX = 0;
        this.text = new char[8];
        for (int i = 0; i < this.obstacles.length; i++)
        {
            this.tileMap.addSprite(this.obstacles[i]);
            // Obstacles start hidden and off the map at -1000, so the spawner finds every slot
            // free.
            this.obstacles[i].visible = false;
            this.obstacles[i].setPosition(-1000, 0);
        }
        this.tileMap.addSpriteAt(this.player, 0);
        this.player.setState(0);
        for (int i = 0; i < this.effects.length; i++) {
            this.tileMap.addSprite(this.effects[i]);
        }
        for (int i = 0; i < this.obstacleGuards.length; i++)
        {
            this.tileMap.addSprite(this.obstacleGuards[i]);
        }
        // Ground level is wherever the map placed the player, so it must be read after
        // addSpriteAt.
        this.groundY = this.player.y;
    }
    public final void loadImages()
    {
        this.stage = 8;
        this.hud = GameUtil.createOverlay();
        this.hud.threshold = 3000;
        this.hud.maxValue = 12000;
        this.tileMap = TileMap.load(187, 3);
        // The three tables are read back to back from this seek position, so the order of these
        // reads must match the data.
        GameUtil.assets.seek(192);
        this.obstacleShapes = GameUtil.assets.readShortMatrix(2);
        this.collisionShapes = GameUtil.assets.readShortMatrix(2);
        this.spawnPatterns = GameUtil.assets.readShortMatrix(2);
        
        this.obstacleTemplate = Sprite.load(195, 196);
        this.player = Sprite.load(197, 198);
        this.effectTemplate = Sprite.load(199, 200);
        this.effectTemplate.width = 0;
        this.tracker = new Sprite();
        this.tracker.copyFrom(this.effectTemplate);
        this.effects = new Sprite[2];
        for (int i = 0; i < this.effects.length; i++) 
        {
            this.effects[i] = new Sprite();
            this.effects[i].copyFrom(this.effectTemplate);
        }
        // A pool of six caps how many obstacles can be live at once.
        this.obstacles = new Sprite[6];
        this.obstacleGuards = new Sprite[6];
        for (int i = 0; i < this.obstacles.length; i++)
        {
            this.obstacles[i] = new Sprite();
            this.obstacleGuards[i] = new Sprite();
            this.obstacles[i].copyFrom(this.obstacleTemplate);
            this.obstacleGuards[i].copyFrom(this.obstacleTemplate);
        }
        this.tileMap.loadLayer(218, 0);
        this.tileMap.addLayer(this.obstacleTemplate.image, this.obstacleTemplate.parts, 1);
    }
}
