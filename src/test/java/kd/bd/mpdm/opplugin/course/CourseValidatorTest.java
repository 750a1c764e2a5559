/*
 * Checks the course validator. Each test runs course saves or submits and matches the per-bill
 * pass or fail lines: stage hours must add up to the total class hours, retraining needs a course
 * list, a cycle and a unit, and exam stages need their figures.
 */
package kd.bd.mpdm.opplugin.course;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class CourseValidatorTest {

    @Test
    void stageHoursMustAddUpToTheClassHours() throws Exception {
        String out = Runner.run(Files.readString(Paths.get("examples/course.json")));

        assertTrue(out.contains("bill 50 C01: passed"));
        assertTrue(out.contains("bill 51 C02: failed\n    - Error: 阶段课时数之和必须等于总课时数。\n"));
    }

    @Test
    void aCourseAfterOneThatFailsInTheSameBatchIsStillChecked() throws Exception {
        // The replacement merges the two save runs into one batch and changes C01's stage hours
        // from 3.5 to 3, so both bills fail in a single run.
        String out = Runner.run(Files.readString(Paths.get("examples/course.json")).replace(
                "\"stageclasshour\": 3.5}]}\n    ]},\n    {\"entity\": \"mpdm_course\", \"operation\": \"save\", \"bills\": [",
                "\"stageclasshour\": 3}]},"));

        assertTrue(out.contains("bill 50 C01: failed\n    - Error: 阶段课时数之和必须等于总课时数。\n"));
        // C02 is still checked and reported after C01 fails in the same batch.
        assertTrue(out.contains("bill 51 C02: failed\n    - Error: 阶段课时数之和必须等于总课时数。\n"));
    }

    @Test
    void retrainingNeedsACourseListAndAnExamStageNeedsItsFigures() throws Exception {
        // Each bill is submitted in its own run, so each error shows up alone. Bill E's stage
        // hours 0.5 + 0.5 equal its class hour of 1, so only the exam check can fail.
        String out = Runner.run("""
                {"entities": {"course": {"number": "text", "retrainingcourse": "bool", "retrainingcycle": "decimal",
                   "cycleunit": "text", "classhour": "decimal", "courseinventory": {"course": "course"},
                   "coursestage": {"exam": "bool", "topicamountqty": "decimal", "passingscores": "decimal",
                                   "examtimes": "decimal", "stageclasshour": "decimal"}}},
                 "register": [{"entity": "course", "operation": "submit", "validators": ["kd.bd.mpdm.opplugin.course.CourseValidator"]}],
                 "runs": [{"entity": "course", "operation": "submit", "bills": [
                   {"id": 1, "number": "R", "retrainingcourse": true, "retrainingcycle": 12, "cycleunit": "M", "classhour": 1,
                    "coursestage": [{"stageclasshour": 1}]}]},
                  {"entity": "course", "operation": "submit", "bills": [
                   {"id": 3, "number": "NC", "retrainingcourse": true, "classhour": 1}]},
                  {"entity": "course", "operation": "submit", "bills": [
                   {"id": 4, "number": "NU", "retrainingcourse": true, "retrainingcycle": 12, "classhour": 1}]},
                  {"entity": "course", "operation": "submit", "bills": [
                   {"id": 2, "number": "E", "classhour": 1, "coursestage": [{"stageclasshour": 0.5},
                    {"exam": true, "topicamountqty": 10, "passingscores": 0, "examtimes": 30, "stageclasshour": 0.5}]}]}]}
                """);

        assertTrue(out.contains("bill 1 R: failed\n    - Error: 复训课程开启后，复训课程清单应至少有1项课程。\n"));
        assertTrue(out.contains("bill 3 NC: failed\n    - Error: 请按要求填写“复训周期”。\n"));
        assertTrue(out.contains("bill 4 NU: failed\n    - Error: 请按要求填写“周期单位”。\n"));
        // Stage row 2 has passingscores 0, and the message asks for that field, so 0 counts as not
        // filled in.
        assertTrue(out.contains("bill 2 E: failed\n    - Error: 课程阶段第 2 行勾选了考试，请按要求填写第 2 行中“及格线（分）”。\n"));
    }
}
