-- The Titanic passenger table: one row per person aboard, 2201 rows,
-- built from the published counts by class, sex, age and survival.
-- class: 1 1st, 2 2nd, 3 3rd, 4 Crew; sex: 1 Male, 2 Female;
-- age: 1 Child, 2 Adult; survived: 1 No, 2 Yes
CREATE TABLE passengers (class INT, sex INT, age INT, survived INT);
INSERT INTO passengers (class, sex, age, survived)
SELECT c.class, c.sex, c.age, c.survived
FROM (VALUES
	(3, 1, 1, 1, 35), (3, 2, 1, 1, 17),
	(1, 1, 2, 1, 118), (2, 1, 2, 1, 154), (3, 1, 2, 1, 387), (4, 1, 2, 1, 670),
	(1, 2, 2, 1, 4), (2, 2, 2, 1, 13), (3, 2, 2, 1, 89), (4, 2, 2, 1, 3),
	(1, 1, 1, 2, 5), (2, 1, 1, 2, 11), (3, 1, 1, 2, 13),
	(1, 2, 1, 2, 1), (2, 2, 1, 2, 13), (3, 2, 1, 2, 14),
	(1, 1, 2, 2, 57), (2, 1, 2, 2, 14), (3, 1, 2, 2, 75), (4, 1, 2, 2, 192),
	(1, 2, 2, 2, 140), (2, 2, 2, 2, 80), (3, 2, 2, 2, 76), (4, 2, 2, 2, 20)
) AS c(class, sex, age, survived, n)
JOIN SYSTEM_RANGE(1, 1000) r ON r.X <= c.n;
