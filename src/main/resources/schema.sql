DROP VIEW IF EXISTS view_userzhanli;
DROP PROCEDURE IF EXISTS insert_ment_p;
DROP TABLE IF EXISTS user,bag,friend,message,rank,online,onlinetime,daily,culinary,missions,mission_complete,missionprogress,mycaipu,datang,escort,factory,solution,skill,t_skill,t_hero,t_mission_reward,tongjiling;
-- players
CREATE TABLE user (id INT AUTO_INCREMENT PRIMARY KEY,loginname VARCHAR(32) NOT NULL DEFAULT '',nickname VARCHAR(32) NOT NULL DEFAULT '',profession INT,sex INT NOT NULL DEFAULT 0,headimage VARCHAR(64) NOT NULL DEFAULT '',lev INT NOT NULL DEFAULT 1,user_lev INT NOT NULL DEFAULT 1,exp INT NOT NULL DEFAULT 0,mcoin INT NOT NULL DEFAULT 0,hcoin INT NOT NULL DEFAULT 0,reputation INT NOT NULL DEFAULT 0,hunneng INT NOT NULL DEFAULT 0,shuijing INT NOT NULL DEFAULT 0,power INT NOT NULL DEFAULT 0,tili INT NOT NULL DEFAULT 0,chuyi INT NOT NULL DEFAULT 0,leitai INT NOT NULL DEFAULT 0,win INT NOT NULL DEFAULT 0,fail INT NOT NULL DEFAULT 0,progress INT NOT NULL DEFAULT 0,city INT NOT NULL DEFAULT 0,mission_id INT NOT NULL DEFAULT 1,mission_status INT NOT NULL DEFAULT 0,count INT NOT NULL DEFAULT 0,robcount INT NOT NULL DEFAULT 0,factcount INT NOT NULL DEFAULT 0,dailyPK INT NOT NULL DEFAULT 0,tiaozhan_count INT NOT NULL DEFAULT 0,online INT NOT NULL DEFAULT 0,chance INT NOT NULL DEFAULT 0);
-- goods, equipment, gems and devices
CREATE TABLE bag (id INT AUTO_INCREMENT PRIMARY KEY,goods_id VARCHAR(64) NOT NULL DEFAULT '',count INT NOT NULL DEFAULT 0,user_id INT NOT NULL DEFAULT 0,goods_code VARCHAR(64) NOT NULL DEFAULT '',goods_lev INT NOT NULL DEFAULT 1,type VARCHAR(16) NOT NULL DEFAULT '',isTake INT NOT NULL DEFAULT 0,xiangqian_id INT NOT NULL DEFAULT 0,hero_id INT,xilian INT NOT NULL DEFAULT 0,speed DOUBLE NOT NULL DEFAULT 0,danyao INT NOT NULL DEFAULT 0,xishu DOUBLE NOT NULL DEFAULT 0);
CREATE TABLE friend (id INT AUTO_INCREMENT PRIMARY KEY,my_id INT NOT NULL DEFAULT 0,your_id INT NOT NULL DEFAULT 0);
-- date: millis (sendEmail1) or now() as yyyyMMddHHmmss (sendMessage)
CREATE TABLE message (id INT AUTO_INCREMENT PRIMARY KEY,send_to_id INT NOT NULL DEFAULT 0,send_from_id INT NOT NULL DEFAULT 0,content VARCHAR(1000) NOT NULL DEFAULT '',date BIGINT NOT NULL DEFAULT 0);
CREATE TABLE rank (user_id INT PRIMARY KEY,rank INT NOT NULL DEFAULT 0,status INT NOT NULL DEFAULT 0,victory_count INT NOT NULL DEFAULT 0,fail_count INT NOT NULL DEFAULT 0,ls_count INT NOT NULL DEFAULT 0);
CREATE TABLE online (user_id INT PRIMARY KEY,starttime BIGINT NOT NULL DEFAULT 0,duration BIGINT NOT NULL DEFAULT 0,first INT NOT NULL DEFAULT 0,second INT NOT NULL DEFAULT 0,third INT NOT NULL DEFAULT 0,fourth INT NOT NULL DEFAULT 0,fifth INT NOT NULL DEFAULT 0);
CREATE TABLE onlinetime (user_id INT PRIMARY KEY,get_lev_1 INT NOT NULL DEFAULT 0,get_lev_2 INT NOT NULL DEFAULT 0,get_lev_3 INT NOT NULL DEFAULT 0,get_lev_4 INT NOT NULL DEFAULT 0,get_lev_5 INT NOT NULL DEFAULT 0);
CREATE TABLE daily (user_id INT PRIMARY KEY,zaixian INT NOT NULL DEFAULT 0,rankAward INT NOT NULL DEFAULT 0,sunday INT NOT NULL DEFAULT 0,monday INT NOT NULL DEFAULT 0,tuesday INT NOT NULL DEFAULT 0,wednesday INT NOT NULL DEFAULT 0,thirsday INT NOT NULL DEFAULT 0,friday INT NOT NULL DEFAULT 0,saturday INT NOT NULL DEFAULT 0);
CREATE TABLE culinary (user_id INT PRIMARY KEY,first INT NOT NULL DEFAULT 0,second INT NOT NULL DEFAULT 0,third INT NOT NULL DEFAULT 0,fourth INT NOT NULL DEFAULT 0,fifth INT NOT NULL DEFAULT 0,sixth INT NOT NULL DEFAULT 0,seventh INT NOT NULL DEFAULT 0,eighth INT NOT NULL DEFAULT 0,nineth INT NOT NULL DEFAULT 0,tenth INT NOT NULL DEFAULT 0);
CREATE TABLE missions (id INT AUTO_INCREMENT PRIMARY KEY,name VARCHAR(64) NOT NULL DEFAULT '',class INT NOT NULL DEFAULT 0,type VARCHAR(16) NOT NULL DEFAULT '',mcoin INT NOT NULL DEFAULT 0);
CREATE TABLE mission_complete (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,mission_id INT NOT NULL DEFAULT 0,class1 INT NOT NULL DEFAULT 0,class2 INT NOT NULL DEFAULT 0,class3 INT NOT NULL DEFAULT 0,class4 INT NOT NULL DEFAULT 0,class5 INT NOT NULL DEFAULT 0,class6 INT NOT NULL DEFAULT 0,class7 INT NOT NULL DEFAULT 0,class8 INT NOT NULL DEFAULT 0);
CREATE TABLE missionprogress (user_id INT PRIMARY KEY,cook5 INT NOT NULL DEFAULT 0,cookAll INT NOT NULL DEFAULT 0,collect5 INT NOT NULL DEFAULT 0,friend3 INT NOT NULL DEFAULT 0,arena3 INT NOT NULL DEFAULT 0,sold3 INT NOT NULL DEFAULT 0);
CREATE TABLE mycaipu (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,caipu_id VARCHAR(16) NOT NULL DEFAULT '',proficient INT NOT NULL DEFAULT 0);
-- guke_info: guest&millis&0&identity,...
CREATE TABLE datang (user_id INT PRIMARY KEY,start_business INT NOT NULL DEFAULT 0,guke_info VARCHAR(1000) NOT NULL DEFAULT '',guke_count INT NOT NULL DEFAULT 0,guke_count_temp INT NOT NULL DEFAULT 0);
CREATE TABLE escort (id INT AUTO_INCREMENT PRIMARY KEY,pinzhi INT NOT NULL DEFAULT 0,time BIGINT NOT NULL DEFAULT 0,user_id INT NOT NULL DEFAULT 0,count INT NOT NULL DEFAULT 2);
CREATE TABLE factory (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,time BIGINT NOT NULL DEFAULT 0,status INT NOT NULL DEFAULT 0);
CREATE TABLE solution (user_id INT PRIMARY KEY,time BIGINT NOT NULL DEFAULT 0);
CREATE TABLE skill (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,skill_lev INT NOT NULL DEFAULT 1,skill_progress INT NOT NULL DEFAULT 0);
CREATE TABLE t_skill (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,skill_code VARCHAR(64) NOT NULL DEFAULT '',skill_lev INT NOT NULL DEFAULT 1);
CREATE TABLE t_hero (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,hero_code VARCHAR(64) NOT NULL DEFAULT '',lev INT NOT NULL DEFAULT 1,exp INT NOT NULL DEFAULT 0,pos INT NOT NULL DEFAULT 0);
CREATE TABLE t_mission_reward (id INT AUTO_INCREMENT PRIMARY KEY,user_id INT NOT NULL DEFAULT 0,mission_id INT NOT NULL DEFAULT 0,mission_exp INT NOT NULL DEFAULT 0,mission_mcoin INT NOT NULL DEFAULT 0);
CREATE TABLE tongjiling (user_id INT PRIMARY KEY,count1 INT NOT NULL DEFAULT 0,count2 INT NOT NULL DEFAULT 0,count3 INT NOT NULL DEFAULT 0,count4 INT NOT NULL DEFAULT 0,count5 INT NOT NULL DEFAULT 0,tongguan1 INT NOT NULL DEFAULT 0,tongguan2 INT NOT NULL DEFAULT 0,tongguan3 INT NOT NULL DEFAULT 0,tongguan4 INT NOT NULL DEFAULT 0,tongguan5 INT NOT NULL DEFAULT 0);
-- battle power: level, worn goods' levels, skill levels
CREATE VIEW view_userzhanli AS SELECT id,user_lev*100+(SELECT IFNULL(SUM(goods_lev),0)*10 FROM bag WHERE user_id=user.id AND isTake=1)+(SELECT IFNULL(SUM(skill_lev),0)*20 FROM t_skill WHERE user_id=user.id) zhanli FROM user;
DELIMITER //
CREATE PROCEDURE insert_ment_p(uid INT,list VARCHAR(1000))
BEGIN
DECLARE c VARCHAR(255);
WHILE list<>'' DO
SET c=TRIM(SUBSTRING_INDEX(list,',',1)),list=IF(LOCATE(',',list),SUBSTRING(list,LOCATE(',',list)+1),'');
IF c<>'' AND NOT EXISTS(SELECT 1 FROM mycaipu WHERE user_id=uid AND caipu_id=c) THEN INSERT INTO mycaipu VALUES(NULL,uid,c,-1); END IF;
END WHILE;
END//
DELIMITER ;
INSERT INTO missions VALUES (1,'pengren1',1,'cook',100),(2,'pengren5',1,'cook',300),(3,'shouji5',2,'collect',100),(4,'shouji10',2,'collect',300),(5,'jiejiao3',3,'friend',200),(6,'leitai3',3,'arena',200);
INSERT INTO user (id,loginname,nickname,profession,lev,user_lev,mcoin,hcoin,reputation,hunneng,shuijing,power,tili,leitai,progress,city,mission_id,count,robcount,dailyPK,tiaozhan_count,chance) VALUES (1,'player1','player1',1,1,1,100000,1000,100,1000,1000,100,100,1,1,1,1,3,3,5,5,5);
INSERT INTO bag (id,goods_id,count,user_id,goods_code,type,isTake,hero_id) VALUES (1,'yifu',1,1,'yifu','equip',1,1),(2,'hongbaoshi',3,1,'hongbaoshi','baoshi',0,NULL),(3,'item01',5,1,'item01','',0,NULL);
INSERT INTO rank (user_id,rank,status) VALUES (1,1,1);
INSERT INTO online (user_id) VALUES (1);
INSERT INTO onlinetime (user_id) VALUES (1);
INSERT INTO daily (user_id) VALUES (1);
INSERT INTO culinary (user_id) VALUES (1);
INSERT INTO mission_complete (user_id) VALUES (1);
INSERT INTO missionprogress (user_id) VALUES (1);
INSERT INTO mycaipu VALUES (1,1,'cb01',70),(2,1,'cb02',70);
INSERT INTO datang (user_id,guke_info) VALUES (1,'gk01&0&0&1,gk02&0&0&2,gk03&0&0&1');
INSERT INTO factory (id,user_id) VALUES (1,1);
INSERT INTO solution (user_id) VALUES (1);
INSERT INTO skill (id,user_id) VALUES (1,1);
INSERT INTO t_skill (id,user_id,skill_code) VALUES (1,1,'sk01');
INSERT INTO t_hero (id,user_id,hero_code,pos) VALUES (1,1,'hero01',1);
INSERT INTO t_mission_reward (user_id,mission_id,mission_exp,mission_mcoin) VALUES (1,1,100,200);
INSERT INTO tongjiling (user_id,count1,count2,count3,count4,count5) VALUES (1,3,3,3,3,3);
