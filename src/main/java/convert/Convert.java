/*
 * Converts one CSV file of listing records into Parquet by reading it with a fixed column schema
 * and writing the resulting rows unchanged. main builds or reuses a Spark session, passes its
 * first two arguments to convert as the input and output paths, and stops the session after
 * convert returns. Reading is lazy, so all the work happens during the Parquet write inside
 * convert, which must finish before the session is stopped.
 */
package convert;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;

public class Convert {
    public static void convert(SparkSession spark, String input, String output) {
        // Because a schema is supplied, Spark does not infer column types. With a header row and
        // its default settings, columns are matched by position rather than by header name, so
        // this list must stay in the file's column order. Under the reader's default permissive
        // mode, a cell that cannot be parsed as its declared long, float or int type is read as
        // null instead of failing the job.
        StructType customSchema = new StructType()
            .add("id","long")
            .add("listing_url","string")
            .add("scrape_id","string")
            .add("last_scraped","string")
            .add("name","string")
            .add("summary","string")
            .add("space","string")
            .add("description","string")
            .add("experiences_offered","string")
            .add("neighborhood_overview","string")
            .add("notes","string")
            .add("transit","string")
            .add("access","string")
            .add("interaction","string")
            .add("house_rules","string")
            .add("thumbnail_url","string")
            .add("medium_url","string")
            .add("picture_url","string")
            .add("xl_picture_url","string")
            .add("host_id","string")
            .add("host_url","string")
            .add("host_name","string")
            .add("host_since","string")
            .add("host_location","string")
            .add("host_about","string")
            .add("host_response_time","string")
            .add("host_response_rate","string")
            .add("host_acceptance_rate","string")
            .add("host_is_superhost","string")
            .add("host_thumbnail_url","string")
            .add("host_picture_url","string")
            .add("host_neighborhood","string")
            .add("host_listings_count","string")
            .add("host_total_listings_count","string")
            .add("host_verifications","string")
            .add("host_has_profile_pic","string")
            .add("host_identity_verified","string")
            .add("street","string")
            .add("neighborhood","string")
            .add("neighborhood_cleansed","string")
            .add("neighborhood_group_cleansed","string")
            .add("city","string")
            .add("state","string")
            .add("zipcode","string")
            .add("market","string")
            .add("smart_location","string")
            .add("country_code","string")
            .add("country","string")
            .add("latitude","string")
            .add("longitude","string")
            .add("is_location_exact","string")
            .add("property_type","string")
            .add("room_type","string")
            .add("accommodates","string")
            .add("bathrooms","string")
            .add("bedrooms","string")
            .add("beds","string")
            .add("bed_type","string")
            .add("amenities","string")
            .add("square_feet","float")
            .add("price","float")
            .add("weekly_price","float")
            .add("monthly_price","float")
            .add("security_deposit","float")
            .add("cleaning_fee","float")
            .add("guests_included","string")
            .add("extra_people","string")
            .add("minimum_nights","string")
            .add("maximum_nights","string")
            .add("calendar_updated","string")
            .add("has_availability","string")
            .add("availability_30","string")
            .add("availability_60","string")
            .add("availability_90","string")
            .add("availability_365","string")
            .add("calendar_last_scraped","string")
            .add("number_of_reviews","string")
            .add("first_review","string")
            .add("last_review","string")
            .add("review_scores_rating","int")
            .add("review_scores_accuracy","int")
            .add("review_scores_cleanliness","int")
            .add("review_scores_checkin","int")
            .add("review_scores_communication","int")
            .add("review_scores_location","int")
            .add("review_scores_value","int")
            .add("requires_license","string")
            .add("license","string")
            .add("jurisdiction_names","string")
            .add("instant_bookable","string")
            .add("is_business_travel_ready","string")
            .add("cancellation_policy","string")
            .add("require_guest_profile_picture","string")
            .add("require_guest_phone_verification","string")
            .add("calculated_host_listings_count","string")
            .add("reviews_per_month","string");

        // multiLine lets a quoted field span line breaks. Setting escape to a double quote makes a
        // doubled quote inside a quoted field read as one literal quote instead of relying on the
        // default backslash escape. With header set to true, the first line is skipped rather than
        // read as data.
        Dataset<Row> df = spark.read()
                .option("header", "true")
                .option("multiLine", "true")
                .option("escape", "\"")
                .schema(customSchema)
                .csv(input);

        // This action runs the whole read and write job and writes a directory of Parquet part
        // files that keep the schema's types. With the default save mode, the write fails if the
        // output path already exists.
        df.write().parquet(output);
    }

    /**
     * args[0] is the CSV input and args[1] the Parquet output. With fewer than two arguments,
     * indexing throws after the session is already created.
     */
    public static void main(String[] args) {
        // No master is set here, so it comes from the launch configuration, and getOrCreate
        // returns an already active session if one exists.
        SparkSession spark = SparkSession
                                .builder()
                                .appName("oow-lab")
                                .getOrCreate();
        convert(spark, args[0], args[1]);
        // This is reached only if convert returns without throwing; an exception skips both this
        // message and spark.stop.
        System.out.println("Conversion was successful");
        spark.stop();
    }
}
