/*
 * Tests Convert.main end to end: each test writes a tiny 96-column listings CSV into a temporary
 * directory and converts it to a Parquet path beside it. The first test reads that Parquet back
 * with Spark to check column types, quoted-text handling and an unparseable price. The second test
 * checks that converting again to the same path throws. Setting the spark.master property once
 * beforehand stands in for the master spark-submit would otherwise provide.
 */
package convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void localMaster() {
        // What spark-submit hands on to the program when no master is given.
        System.setProperty("spark.master", "local[1]");
    }

    // One line of 96 columns, in the schema's order: id, name, price and review_scores_rating
    // set, accommodates 2, the rest empty.
    private static String line(String id, String name, String price, String rating) {
        String[] fields = new String[96];
        Arrays.fill(fields, "");
        fields[0] = id;
        fields[4] = name;
        fields[53] = "2";
        fields[60] = price;
        fields[79] = rating;
        // Fields are joined without any quoting, so a value holding commas, quotes or newlines
        // must be passed already quoted in CSV form, as paths() does.
        return String.join(",", fields) + "\n";
    }

    private String[] paths() throws IOException {
        Path input = dir.resolve("listings.csv");
        // Header plus two rows: the loft's name is quoted with doubled inner quotes and an
        // embedded newline, so it must parse as one record. The second price is quoted only
        // because of its comma.
        String csv = line("id", "name", "price", "review_scores_rating")
                + line("12345678901", "\"Cozy \"\"loft\"\"\nnear the park\"", "85.5", "97")
                + line("2", "Room", "\"$1,200.00\"", "90");
        Files.write(input, csv.getBytes(StandardCharsets.UTF_8));
        return new String[] {input.toString(), dir.resolve("listings.parquet").toString()};
    }

    @Test
    void convertsListingsToParquet() throws IOException {
        String[] args = paths();
        Convert.main(args);

        SparkSession spark = SparkSession.builder().getOrCreate();
        try {
            Dataset<Row> df = spark.read().parquet(args[1]);
            // Ordering by id puts 2 before 12345678901, so the room is index 0 and the loft index
            // 1.
            List<Row> rows = df.orderBy("id").collectAsList();
            assertEquals(2, rows.size());
            Row room = rows.get(0);
            Row loft = rows.get(1);
            // 12345678901 is above the int maximum of 2147483647, so this only holds if id is read
            // as a long.
            assertEquals(12345678901L, (long) loft.getAs("id"));
            assertEquals("Cozy \"loft\"\nnear the park", loft.getAs("name"));
            assertEquals(85.5f, (float) loft.getAs("price"));
            assertEquals(97, (int) loft.getAs("review_scores_rating"));
            // "$1,200.00" is not a plain number, and the conversion is expected to store null here
            // rather than fail.
            assertNull(room.getAs("price"));
            assertEquals(90, (int) room.getAs("review_scores_rating"));
            assertTrue(Arrays.asList(df.columns())
                    .containsAll(Arrays.asList("accommodates", "calendar_updated")));
        } finally {
            spark.stop();
        }
    }

    @Test
    void secondRunToSameOutputThrows() throws IOException {
        String[] args = paths();
        Convert.main(args);
        // The first call already wrote args[1], so the repeat call targets an existing output.
        AnalysisException e = assertThrows(AnalysisException.class, () -> Convert.main(args));
        assertTrue(e.getMessage().contains("already exists"));
    }
}
