-- 印章库：缺表时建表（SealManager 每次连接时执行）
create table if not exists Users (
	ID int auto_increment primary key,
	UserName varchar(100) not null,
	Password varchar(100),
	DeptID int,
	DeptName varchar(100)
);

create table if not exists Seals (
	ID int auto_increment primary key,
	SealName varchar(100) not null,
	SignerID int,
	SignerName varchar(100),
	DeptID int,
	DeptName varchar(100) default '' not null,
	SealImage blob,
	SealImageType varchar(50),
	SealType varchar(50),
	AuthType varchar(20),
	Granted boolean default false not null
);
