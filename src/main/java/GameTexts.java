/**
 * Holds the game's display strings as two parallel tables, one English and one Chinese, where a
 * text's ID is its array index. Both tables carry ID comments at matching positions (13, 38, 98
 * and 129 line up), so a lookup with one ID picks the same message in either language. The tables
 * embed formatting tokens rather than real line breaks: the English one joins phrases with "N",
 * "R" and "~", and the Chinese texts use "%n%" and "%k0%". The code that renders the text has to
 * interpret those tokens. Three further strings hold the about screen, the intro and a continue
 * hint.
 */
public final class GameTexts {
	
    /**
     * Indexed by text ID, so inserting or removing an entry shifts every later ID and breaks the
     * match with chineseTexts; edit both tables at the same position. The "N", "R" and "~" pieces
     * are ordinary letters joined by compile-time concatenation, so "sound?"+"R"+"no" becomes the
     * single string "sound?Rno". Only a renderer that splits on these letters turns them into
     * layout. "quit"+"\0" ends in a real NUL character, so that entry is five characters long. The
     * last index is 131 ("helptext"), the same as in the Chinese table.
     */
    public static final String[] englishTexts =
    {
        "\u672a\u627e\u5230TEXT_EN",   //ID 0
    	
    	"do you want to"+"N"+"enable sound?"+"R"+"no"+"N"+"yes",
    	"press 5",
    	"highscores",
    	"press 5 to continue",
    	"sound on",
    	"sound off",
    	"newgame",
    	"continue",
    	"highscores",
    	"credits",
    	"quit"+"\0",
    	"practice",
		"about",  //ID 13
    	
		"easy",
		"normal",
		"hard",
		"100m sprint",
		"diving",
		"s. shooting",
		"fencing",
		"110m hurdles",
		"long jump",
		"shotput",
		"archery",
		"equestrian",
		"gymnastics",
		
		
		"yes",
		"no",
		"help",  
		"end game",  
		"quit game",     
		"choose your nation",   
		"russia", 
		"brazil",     
		"china",    
		"usa",     
		"france",     
		"mexico",  //ID 38
		
		"choose event",  
		"100m sprint l1",	
		"platform diving l1",    
		"skeet shooting l1",  
		"fencing l1",  
		"110m hurdles l1",       
		"long jump l1", 
		"shotput l1",  
		"archery l1",
		"equestrian l1",
		"gymnastics l1",
		
		"press 5 to start", 	
		"tap left, right or fire"+"N"+"as fast as possible to"+"N"+"accelerate"+"N"+"~"+"N"+"start running with up!",
		"enter the water as"+"N"+"vertically as possible"+"N"+"~"+"N"+"spin faster with right"+"N"+"extend with left"+"N"+"~"+"N"+"make complex dives for"+"N"+"higher scores"  ,  
		"shoot down the discs"+"N"+"~"+"N"+"use keys 1 to 9"+"N"+"to fire when the"+"N"+"target is inside"+"N"+"each matching zone",   
		"defeat your opponent"+"N"+"~"+"N"+"walk with left"+"N"+"and right keys"+"N"+"attack with fire"+"N"+"parry with up",   
		"tap left, right or fire"+"N"+"as fast as possible to"+"N"+"gain speed"+"N"+"~"+"N"+"start running with up"+"N"+"~"+"N"+"hurdle with up", 
		"tap left, right or fire"+"N"+"to gain speed"+"N"+"~"+"N"+"hold up to define"+"N"+"jump angle"+"N"+"release it to"+"N"+"take off", 
		"build up strength by"+"N"+"tapping fire fast"+"N"+"~"+"N"+"putt with"+"N"+"right",    
		"correct aim with"+"N"+"left, right, up or down"+"N"+"~"+"N"+"shoot with fire"+"N"+"~"+"N"+"watch out for the"+"N"+"wind speed!",    
		"press right to"+"N"+"accelerate or"+"N"+"left to slow down"+"N"+"jump with up"+"N"+"~"+"N"+"running into"+"N"+"obstacles adds 5 secs"+"R"  +  "of penalty time",                   
		"press the"+"N"+"corresponding key"+"N"+"when the contestant"+"N"+"hovers over cues to"+"N"+"perform stunts"+"N"+"~"+"N"+"watch your timing"+"N"+"for higher scores!", 
		
		"level 1",
		"level 2",
		"level 3",
		"level 4",
		"do you want to"+"N"+"end the game?",
		"do you want to"+"N"+"quit?", 
		"ready",
		"set",
		"go",
		"foul",
		"event cleared!!!",
		"event failed",
		"congratulations!",
		"new world record",
		"wave 1",
		"wave 2",
		"wave 3",

		"100m sprint l2", 
		"platform diving l2",    
		"skeet shooting l2",  
		"fencing l2",  
		"110m hurdles l2",       
		"long jump l2", 
		"shotput l2",  
		"archery l2",
		"equestrian l2",
		"gymnastics l2",
		
		
		"100m sprint l3", 	
		"platform diving l3",    
		"skeet shooting l3",  
		"fencing l3",  
		"110m hurdles l3",       
		"long jump l3", 
		"shotput l3",  
		"archery l3",
		"equestrian l3",
		"gymnastics l3",
		
		"gameNover", //98
		"forward dive",
		"backwards dive",
		"reverse innward dive",
		"reverse backwards dive",
		"new highscore",
		"total score",   //104
		
		"100m sprint l4", 
		"platform diving l4",    
		"skeet shooting l4",  
		"fencing l4",  
		"110m hurdles l4",       
		"long jump l4", 
		"shotput l4",  
		"archery l4",
		"equestrian l4",
		"gymnastics l4",
		
		"congratulations!",
		"nother tournament gone",    
		"and so, the tournament concludes",
		"gone to waste, your training",
		"after getting all the accolades",
		"taking sweet victory home",
		"you have brought great glory",
		"having crushed all competition",
		"the months of training and",
		"for each victory you claimed,",
		"after the competition",
		"after the ceremony",
		"the path of the athlete is ridden",
		"with various gold medals dangling",
		"more game",	
		"help",
		"helptext",		
    };

    /**
     * Uses the same index layout as englishTexts, ending at 131 with "helptext" like the English
     * table. The help texts here put spaces between phrases instead of the "N" and "~" tokens, so
     * any line breaks in them come from the renderer. Entry 74 carries a "%k0%" token that has no
     * counterpart in the English entry. The country names at 33 to 38 differ from the English
     * ones, but the positions still match.
     */
    public static final String[] chineseTexts ={
    	"未找到TEXT_CH", // 0
    	"是否要启用音效？", 
    	"按 5 键", 
    	"高分榜", 
    	"按 5 键继续", 
	    "声音开启", 
	    "声音关闭", 
	    "新游戏", 
	    "继续游戏", 
	    "高分榜",  // 9
	    "开发团队", 
	    "退出游戏", 
	    "练习", 
	    "关于", 
	    "简单", 
	    "普通", 
	    "困难", 
	    "100米 短跑 ", 
	    "跳水", 
	    "飞碟射击",   // 19
	    "击剑", 
	    "110米栏", 
	    "跳远", 
	    "铅球", 
	    "射箭", 
	    "马术", 
	    "体操", 
	    "是", 
	    "否", 
	    "帮助", //29
	    "结束比赛", 
	    "退出比赛", 
	    "选择国家", 
	    "印度", 
	    "沙特", 
	    "中国", 
	    "日本", 
	    "韩国", 
	    "泰国", 
	    "选择赛事", //39
	    "100米短跑 1轮", 
	    "跳水 1轮", 
	    "飞碟射击 1轮", 
	    "击剑 1轮", 
	    "110米栏 1轮", 
	    "跳远 1轮", 
	    "铅球 1轮", 
	    "射箭 1轮", 
	    "马术 1轮", 
	    "体操 1轮", //49
        "按 中心 键", 
        "快速按 4, 6 或 5 键来加速 按2起跑", 
        "尽可能的垂直入水 按 6 键旋转 按 4 键伸展 高难度动作能够获得更高得分", 
        "打碎飞碟 当飞碟进入相应的格子按数字键1-9", 
        "击败你的对手 按4,6键左右移动 5键攻击 2键防守", 
        "快速按4,5,6键来加速 按2键起跑 按2键跨栏", 
        "快速按4,5,6键来加速 按住2键选择跳跃角度，松开2键跳出", 
        "快速按5键蓄力 按6键投掷", 
        "按2,4,6,8键调整瞄准 按5键射击 注意风向和风速", 
        "按6键加速，按4键减速，按2起跳 碰到障碍成绩会有5秒的惩罚", // 59
        "按照动作指令按相应的数字键来完成整套动作 注意指令数字的颜色，绿色为更高分!", 
        "等级一", 
        "等级二", 
        "等级三", 
        "等级四", 
        "结束比赛？",  
        "退出游戏？", 
        "各就各位", 
        "预备", 
        "跑", 
        "犯规", // 70
        "获胜!!!",
        "失败",
        "恭喜!", 
        "新世界纪录%k0%", 
        "尝试 1", 
        "尝试 2", 
        "尝试 3", 
        "100米短跑 2轮", 
        "跳水 2轮", 
        "飞碟射击 2轮", // 80
        "击剑 2轮", 
        "110米栏 2轮", 
        "跳远 2轮", 
        "铅球 2轮", 
        "射箭 2轮", 
        "马术 2轮", 
        "体操 2轮", 
        "100米短跑 3轮", 
        "跳水 3轮", 
        "飞碟射击 3轮", 
        "击剑 3轮", // 91
        "110米栏 3轮", 
        "跳远 3轮", 
        "铅球 3轮", 
        "射箭 3轮", 
        "马术 3轮", 
        "体操 3轮", 
        "比赛结束", // 98
        "向前跳水", 
        "向后跳水", 
        "反身向内跳水", 
        "反身向后跳水", // 102
        "新的高分", 
        "总分数", 
        "100米短跑 4轮",
        "跳水 4轮",
        "飞碟射击 4轮",
        "击剑 4轮",
        "110米栏 4轮",
        "跳远 4轮",
        "铅球 4轮",
        "射箭 4轮",
        "马术 4轮",
        "体操 4轮",
        "恭喜！",
        "获得诸多荣誉的你一定会备受广告商的青睐。",
        "可以带着你的奖牌翘首而归了。",
        "你现在名声大噪，会有很多美女追逐在你左右。",
        "获得所有的荣誉、奖牌之后，唯一剩下的事情就是安全回家。",
        "大获全胜而归或许没有让你尝到失败的苦涩。",
        "你为祖国赢得了诸多荣耀。",
        "战胜了所有的对手，你成为唯一的胜利者！",
        "看看当初说你肯定会失败的人是怎么一副脸色。",
        "你获得的每项荣耀的背后，都有大量倒霉鬼的失败。",
        "赛事结束，戴着金牌，你的内心久久不能平静。",
        "热泪盈眶的你看了欢呼的人群最后一眼。",
        "竞技之道在于比赛胜利的欢乐和失败的挫折。",
        "你证明了那些说你只吃鸽子会变得很弱的家伙是错的。",
        "更多游戏", // 129    
        "帮助",
        "helptext",
     };
     
    /**
     * Built by concatenation into one string, with "%n%" marking each break; some places have
     * "%n%%n%", which gives an empty segment between the two markers. The field is neither final
     * nor in an array, so any code can reassign it.
     */
    public static String aboutText = "此亚运应用授权归示例运营商所有%n%%n%版本号 1.0%n%"
    	+ "内容提供:示例工作室%n%"
    	+ "主页：%n%www.studio.example%n%"
    	+ "邮箱：%n%support@studio.example%n%客服电话：%n%"
    	+ "000-00000000" + "%n%";
    
    /**
     * Uses the same "%n%" separator as aboutText, here between three sentences. Like aboutText, it
     * is a mutable static field.
     */
    public static String introText = "一系列的亚运比赛项目体现亚运精神。%n%比赛考验运动员的能力、技术和反应。%n%比赛开始前会有操作说明，请仔细阅读。";
    
    /**
     * A plain string with no "%n%" or other tokens, so it displays as a single run of text unless
     * the caller wraps it.
     */
    public static String continueHint = "按左软键继续";
}
